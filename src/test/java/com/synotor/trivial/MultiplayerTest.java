package com.synotor.trivial;

import android.Manifest;
import android.os.Looper;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.MultiplayerAcceptProtocol;
import com.synotor.trivial.interfaces.MultiplayerObjectDelegate;
import com.synotor.trivial.interfaces.MultiplayerSendDuelProtocol;
import com.synotor.trivial.objetos.DuelHistory;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.MultiplayerManager.MultiplayerResult;
import com.synotor.trivial.utils.MultiplayerManager.MultiplayerReturnType;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 (duels) and J11 (world games) on the Parse server of stubs/servers.sh, which must be running.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest implements MultiplayerObjectDelegate, MultiplayerAcceptProtocol, MultiplayerSendDuelProtocol {

    static final Random RND = new Random();
    HashMap<MultiplayerReturnType, ArrayList<DuelObj>> lists;
    DuelObj found;
    MultiplayerSendDuelProtocol.MultiplayerSendErrors notFound;
    MultiplayerAcceptedErrors accepted;

    @Before
    public void setUp() {
        try { org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/shadowlog.txt", true), true); } catch (Exception e) { } // DEBUG
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** The duel lists of the user: your turn, their turn; finished duels go to the histories by opponent. */
    @Test
    public void listSortsDuelsByStatusAndSide() throws Exception {
        ParseUser me = user("Me"), y = user("Yan"), z = user("Zoe");
        DuelObj fromY = challenge(y, me, 4);
        DuelObj fromZ = challenge(z, me, 2);
        DuelObj toY = challenge(me, y, 1);
        DuelObj listedZ = accept(fromZ, me);
        // a duel that is started can no longer be accepted (another device, a second tap)
        assertEquals(MultiplayerAcceptedErrors.MultiplayerAcceptedErrorDuelAlreadyStarted, accept(listedZ));

        loadLists();
        assertEquals(ids(fromY), ids(lists.get(MultiplayerReturnType.MultiplayerReturnChallenges)));
        assertEquals(ids(toY), ids(lists.get(MultiplayerReturnType.MultiplayerReturnInProgressChallenges)));

        play(listedZ, 3);
        loadLists();
        assertEquals(ids(fromY), ids(lists.get(MultiplayerReturnType.MultiplayerReturnChallenges)));
        assertTrue(lists.get(MultiplayerReturnType.MultiplayerReturnCompleteChallenges).isEmpty());
        DuelHistory vsZ = MultiplayerManager.multiplayerAllResults.get("" + z.playerID);
        assertEquals(ids(fromZ), ids(vsZ.games));
        assertEquals(1, vsZ.player1Wins);
    }

    /** A finished duel is counted once, on the Score row of the pair, and each side reads it as its own. */
    @Test
    public void resultIsCountedForBothPlayers() throws Exception {
        ParseUser a = user("Ann"), b = user("Bob");
        // a first duel, a draw, then a second one that the challenger loses
        play(accept(challenge(a, b, 2), b), 2);
        DuelObj second = challenge(a, b, 1);
        play(accept(second, b), 3);

        loadLists();
        DuelHistory bVsA = MultiplayerManager.multiplayerAllResults.get("" + a.playerID);
        assertEquals("b: wins, defeats, draws", "1 0 1", bVsA.player1Wins + " " + bVsA.player2Wins + " " + bVsA.draws);
        assertEquals(2, bVsA.games.size());
        assertEquals(MultiplayerResult.MultiplayerResultIWin, MultiplayerManager.calculateResultFor(bVsA.games.get(0)));
        login(a);
        loadLists();
        DuelHistory aVsB = MultiplayerManager.multiplayerAllResults.get("" + b.playerID);
        assertEquals("a: wins, defeats, draws", "0 1 1", aVsB.player1Wins + " " + aVsB.player2Wins + " " + aVsB.draws);
        assertEquals(MultiplayerResult.MultiplayerResultILost, MultiplayerManager.calculateResultFor(aVsB.games.get(0)));
        assertEquals(1, ParseQuery.getQuery("Score").whereEqualTo("player1ID", a.playerID).count());
    }

    /**
     * J11: a finished game of a logged-in user is stored as a world game; the random search of
     * another user finds it, never the user's own games, and counts its use.
     */
    @Test
    public void randomSearchFindsWorldGamesOfOthersOnly() throws Exception {
        ParseUser a = user("Ann"), b = user("Bob");
        int category = 100000 + RND.nextInt(100000);
        finishGame(a, category);
        login(a);
        App.DB().insertValue("" + category, "CategoriaSelecionada");
        search();
        assertNull(found);
        assertEquals(MultiplayerSendDuelProtocol.MultiplayerSendErrors.MultiplayerSendErrorConnectionError, notFound);

        finishGame(b, category);
        login(a);
        App.DB().insertValue("" + category, "CategoriaSelecionada");
        // each search skips a random number of games, mostly more than the one there is
        for (int i = 0; i < 400 && found == null; i++)
            search();
        assertEquals(b.playerID, found.player1.playerID);
        assertEquals("Bob", found.player1.name);
        assertEquals(10, found.values.getJSONArray("questions").length());
        final ParseQuery<ParseObject> q = ParseQuery.getQuery("WorldGames").whereEqualTo("player1ID", b.playerID);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return q.getFirst().getInt("numberOfUsages") == 1;
            }
        });
    }

    // ---- the program's own steps, as its screens join them ----

    static ParseUser user(String name) {
        ParseUser u = new ParseUser();
        u.playerID = 1000000 + RND.nextInt(1000000000);
        u.name = name;
        return u;
    }

    void login(ParseUser u) {
        App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "idFacebook"}, new String[]{"" + u.playerID, u.name, ""});
        MultiplayerManager.init();
    }

    void loadLists() throws Exception {
        lists = null;
        MultiplayerManager.getMyDuelListWithDelegate(this);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return lists != null;
            }
        });
    }

    /** The challenger opens the duel screen, picks the friend and category 1, and plays. */
    DuelObj challenge(ParseUser from, ParseUser to, int pointsEach) throws Exception {
        login(from);
        loadLists();
        MultiplayerManager.createDuelWith(to);
        App.DB().insertValue("1", "CategoriaSelecionada");
        return play(null, pointsEach);
    }

    MultiplayerAcceptedErrors accept(DuelObj duel) throws Exception {
        accepted = null;
        MultiplayerManager.acceptChallengeWithCompletionDelegate(duel, this);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return accepted != null;
            }
        });
        return accepted;
    }

    DuelObj accept(DuelObj duel, ParseUser as) throws Exception {
        login(as);
        loadLists();
        DuelObj mine = find(MultiplayerReturnType.MultiplayerReturnChallenges, duel);
        assertEquals(MultiplayerAcceptedErrors.MultiplayerAcceptedErrorNil, accept(mine));
        return mine;
    }

    /** Ten questions (the duel's, or new ones) answered for pointsEach each, the game ended and the duel sent. */
    DuelObj play(DuelObj duel, int pointsEach) throws Exception {
        int[] ids = null;
        if (duel != null) {
            JSONArray q = duel.values.getJSONArray("questions");
            ids = new int[q.length()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = q.getInt(i);
        }
        App.DB().insertValue("multiplayer", "ModoJogoSelecionado");
        GameManager.getQuestions(true, ids);
        for (int i = 0; i < 10; i++)
            GameManager.addScoreForQuestion("" + pointsEach);
        GameManager.endTheGame();
        MultiplayerManager.sendDuelWithCompletionDelegate(this);
        final DuelObj sent = MultiplayerManager.playingDuel;
        final int status = duel == null ? 1 : 3;
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sent.pfObject.getObjectId() != null
                        && ParseQuery.getQuery("Multiplayer").get(sent.pfObject.getObjectId()).getInt("status") == status;
            }
        });
        return sent;
    }

    /** A plain game of category 1 by a logged-in user, its world game stored under the given category. */
    void finishGame(ParseUser u, final int category) throws Exception {
        login(u);
        App.DB().insertValues(new String[]{"CategoriaSelecionada", "ModoJogoSelecionado"}, new String[]{"1", "desafio"});
        GameManager.getQuestions(true, null);
        for (int i = 0; i < 10; i++)
            GameManager.addScoreForQuestion("5");
        App.DB().insertValue("" + category, "CategoriaSelecionada");
        final int before = ParseQuery.getQuery("WorldGames").whereEqualTo("category", category).count();
        GameManager.endTheGame();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery("WorldGames").whereEqualTo("category", category).count() == before + 1;
            }
        });
    }

    void search() throws Exception {
        found = null;
        notFound = null;
        MultiplayerManager.getRandomWithDelegate(this);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return found != null || notFound != null;
            }
        });
    }

    DuelObj find(MultiplayerReturnType type, DuelObj duel) {
        for (DuelObj d : lists.get(type))
            if (d.objectID.equals(duel.pfObject.getObjectId()))
                return d;
        throw new AssertionError("duel not listed");
    }

    static List<String> ids(List<DuelObj> duels) {
        List<String> ids = new ArrayList<>();
        for (DuelObj d : duels)
            ids.add(d.pfObject.getObjectId());
        java.util.Collections.sort(ids);
        return ids;
    }

    static List<String> ids(DuelObj... duels) {
        return ids(java.util.Arrays.asList(duels));
    }

    /** Runs the main looper until the condition holds (Parse answers reach it there), at most 20 s. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void receivedDuels(HashMap<MultiplayerReturnType, ArrayList<DuelObj>> duels) {
        lists = duels;
    }

    @Override
    public void receivedDuels(DuelObj duel) {
        found = duel;
    }

    @Override
    public void duelsNotReceivedDueTo(MultiplayerSendDuelProtocol.MultiplayerSendErrors error) {
        notFound = error;
    }

    @Override
    public void duelAcceptedSuccessful(boolean success, MultiplayerAcceptedErrors error) {
        accepted = error;
    }

    @Override
    public void duelSentSuccessful(boolean success, MultiplayerSendDuelProtocol.MultiplayerSendErrors error) {
        assertTrue(success);
    }
}
