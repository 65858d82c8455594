/*
 * Checks how the app's online stats reach the game server and come back, against a live server and
 * a new player created per test. Local counters whose names end in Online hold what was played
 * since the last sync. A sync sends them in seven category slots, and the server adds the totals
 * and keeps the best records. The app then copies the server's totals into its own and sets the
 * online counters to 0. One test plays a whole game through the screens, one calls the sync
 * directly with a distinct value per slot, and one shows that a failed sync leaves the counters as
 * they were.
 */
package com.synotor.trivial;

import android.os.Looper;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.task.SyncUserTask;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.GameManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online stats sent to the game server stand-in (which must be running) and merged back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SyncTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    /**
     * The seven slot suffixes, -1 (all categories) then 1 to 6; the tests check that the value at
     * index i lands under that suffix on the server.
     */
    private static final String[] SLOTS = {"-1", "1", "2", "3", "4", "5", "6"};

    /** Logged in as a new player of the server. */
    private static String logIn() throws Exception {
        // A name taken from the clock, so that repeated runs against the same server do not clash
        // on the username.
        String name = "s" + System.nanoTime();
        String id = ExternalAccess.sendData("insertUtilizador", new String[]{"idn", "idu", "idp", "idreg"},
                new String[]{name, name, "pw", "1"}).getString("ID");
        // Storing the id the server gave under idUtilizador ties the later syncs to this player.
        App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "Username"}, new String[]{id, name, name});
        return id;
    }

    /** The player's totals as the server keeps them (a sync that adds nothing). */
    private static JSONObject server(String id) {
        return ExternalAccess.sendData("updateEstatisticas", new String[]{"idid"}, new String[]{id});
    }

    /** Each stat of each slot its own value: base + slot index. */
    private static void local(String field, int base) {
        // For local("TotalPontos", 900) this writes TotalPontos-1 = 900, TotalPontos1 = 901,
        // through TotalPontos6 = 906, so a value put in the wrong slot shows up.
        String[] fields = new String[7], values = new String[7];
        for (int i = 0; i < 7; i++) {
            fields[i] = field + SLOTS[i];
            values[i] = "" + (base + i);
        }
        App.DB().insertValues(fields, values);
    }

    @Test
    public void gameWhileLoggedInIsSentAndMerged() throws Exception {
        String id = logIn();
        Phone phone = new Phone().boot(MainScreenActivity.class);
        phone.tap("btn_novoJogo", 1);
        // Geography's stats land in slot 1, as the Pontos1 and TotalPontos1 checks below show.
        phone.tap("btn_categoriaGeografia", 1);
        phone.settle(0);
        for (int q = 0; q < Constants.NUMBER_OF_QUESTIONS; q++) {
            // Each question appears after its animation delay, so the main looper's clock is moved
            // on by that much before the answer buttons are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_QUESTION_ANIMATION_DELAY));
            String correct = GameManager.getCurrentQuestion().AnswerCorrect;
            // The button whose text equals the correct answer is tapped, so every question is
            // answered right.
            for (int i = 1; i <= 4; i++) {
                if (((TextView) phone.find("btn_resposta" + i, 1)).getText().toString().equals(correct)) {
                    phone.tap("btn_resposta" + i, 1);
                    break;
                }
            }
            // Lets the change to the next question, or to the final screen, run its animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_CHANGE_SCREEN_ANIMATION));
        }
        phone.settle(0);
        assertTrue(phone.top() instanceof FinalScreenActivity);
        // The sync after the game runs in the background and must end before the local and server
        // values are read.
        Phone.finishBackground();
        // 0 means the counters were sent and merged; a failed sync keeps its counters, as the last
        // test shows.
        assertEquals("0", App.DB().getValue("TotalPontosOnline1"));

        JSONObject server = server(id);
        // With every question right, Certas equals Perguntas and the streak spans the whole game;
        // points and best game agree because this is the player's only game.
        assertEquals(4310, server.getInt("Pontos1"));
        assertEquals(4310, server.getInt("PontosJogo1"));
        assertEquals(10, server.getInt("Certas1"));
        assertEquals(10, server.getInt("Perguntas1"));
        assertEquals(1, server.getInt("Jogos1"));
        assertEquals(10, server.getInt("Serie1"));
        // The local total now holds the server's figure.
        assertEquals("4310", App.DB().getValue("TotalPontos1"));
    }

    @Test
    public void syncSendsSevenSlotsInOrderAndTakesTheServersTotals() throws Exception {
        String id = logIn();
        // The player is new, so each server figure checked below equals the value sent for that
        // slot.
        local("TotalPontosOnline", 10);
        local("RecordPontosPergunta", 20);
        local("RecordPontosJogo", 30);
        local("TotalPerguntasOnline", 40);
        local("TotalPerguntasCertoOnline", 50);
        local("MelhorSerie", 1);
        local("TotalJogosOnline", 60);
        // TotalPontos differs from TotalPontosOnline (900 + i against 10 + i), so that the check
        // after the sync shows the merge replaces the local total rather than adding to it.
        local("TotalPontos", 900);
        // The first element of the result reports whether the sync went through.
        assertEquals(true, new SyncUserTask().syncUserStats()[0]);

        JSONObject server = server(id);
        for (int i = 0; i < 7; i++) {
            String s = SLOTS[i];
            assertEquals(10 + i, server.getInt("Pontos" + s));
            assertEquals(20 + i, server.getInt("PontosPergunta" + s));
            assertEquals(30 + i, server.getInt("PontosJogo" + s));
            assertEquals(40 + i, server.getInt("Perguntas" + s));
            assertEquals(50 + i, server.getInt("Certas" + s));
            assertEquals(1 + i, server.getInt("Serie" + s));
            assertEquals(60 + i, server.getInt("Jogos" + s));
            // Merged: the server's totals replace the local ones, the online counters start again
            assertEquals("" + (10 + i), App.DB().getValue("TotalPontos" + s));
            assertEquals("" + (50 + i), App.DB().getValue("TotalPerguntasCerto" + s));
            assertEquals("0", App.DB().getValue("TotalPontosOnline" + s));
            // The new player has no duels, so this count comes back 0.
            assertEquals("0", App.DB().getValue("TotalMultiplayerWins" + s));
        }

        // Totals add up on the server; a lower local record leaves the server's
        App.DB().insertValues(new String[]{"TotalPontosOnline2", "RecordPontosJogo3"}, new String[]{"5", "1"});
        // Slot 2 had 12 on the server, and 12 + 5 = 17 comes back. Slot 3's best game there was
        // 33, so the local 1 is ignored and 33 is restored.
        new SyncUserTask().syncUserStats();
        assertEquals("17", App.DB().getValue("TotalPontos2"));
        assertEquals("33", App.DB().getValue("RecordPontosJogo3"));
    }

    @Test
    public void failedSyncKeepsTheCountersForTheNextOne() {
        // 999999999 is meant to match no player on the server, so the sync cannot succeed.
        App.DB().insertValues(new String[]{"idUtilizador", "TotalPontosOnline4", "TotalPontos4"}, new String[]{"999999999", "70", "70"});
        new SyncUserTask().syncUserStats();
        // Both values stay as they were: the online counter is kept for the next sync and the
        // total is not overwritten.
        assertEquals("70", App.DB().getValue("TotalPontosOnline4"));
        assertEquals("70", App.DB().getValue("TotalPontos4"));
    }
}
