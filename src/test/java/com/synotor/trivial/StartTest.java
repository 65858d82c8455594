/*
 * Checks the app's start-up against its saved values, with each test booting through the host
 * Phone helper as it needs. The main screen shows its first state, and new-game opens the category
 * pop-up and sets the game mode. Saved values are stored hex-encoded in the SavedValues table but
 * read back as given. Booting clamps oversized stored records, and levels follow total points.
 */
package com.synotor.trivial;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.utils.Stats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The app starts as Android starts it, and the rules that start rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    @Test
    public void mainScreenShowsSeededStateAndOpensTheCategoryPopUp() {
        Phone phone = new Phone().boot(MainScreenActivity.class);
        assertEquals("0", ((TextView) phone.find("txt_pontos", 1)).getText().toString());
        assertEquals(View.VISIBLE, phone.find("rl_facebook", 1).getVisibility());
        assertEquals(View.VISIBLE, phone.find("btn_desbloquear", 1).getVisibility());
        phone.tap("btn_novoJogo", 1);
        phone.settle(200);
        // Tapping new game stores the "desafio" mode.
        assertEquals("desafio", App.DB().getValue("ModoJogoSelecionado"));
        assertTrue(phone.find("btn_categoriaGeografia", 1).isShown());
    }

    @Test
    public void savedValuesAreStoredEncodedAndReadBackPlain() {
        // The default mode is already stored before any activity is booted.
        assertEquals("desafio", App.DB().getValue("ModoJogoSelecionado"));
        // insertValue takes the value first and the name second.
        App.DB().insertValue("Zoë 1.234", "nomeUtilizador");
        assertEquals("Zoë 1.234", App.DB().getValue("nomeUtilizador"));
        // Opens the app's database file read-only, apart from App.DB, to see the stored form.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(dbName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Value FROM SavedValues WHERE Name = ?", new String[]{"nomeUtilizador"});
        assertTrue(c.moveToFirst());
        assertNotEquals("Zoë 1.234", c.getString(0));
        // The stored form differs from the text and holds only lowercase hex digits.
        assertTrue(c.getString(0).matches("[0-9a-f]+"));
        c.close();
        db.close();
    }

    @Test
    public void startClampsStoredRecordsOnceAndLevelsFollowThePoints() {
        App.DB().insertValues(new String[]{"MelhorSerie1", "RecordPontosPergunta2"}, new String[]{"15", "1245"});
        new Phone().boot(MainScreenActivity.class);
        // Booting clamps 15 down to 5 and 1245 down to 415, and sets pref_did_check_stats to "1".
        assertEquals("5", App.DB().getValue("MelhorSerie1"));
        assertEquals("415", App.DB().getValue("RecordPontosPergunta2"));
        assertEquals("1", App.DB().getValue("pref_did_check_stats"));

        App.DB().insertValue("999", "TotalPontos1");
        // Level 1 starts at 1000 points in category 1: 999 gives "0" and 1000 gives "1".
        assertEquals("0", Stats.getCurrentLevel(1));
        App.DB().insertValue("1000", "TotalPontos1");
        assertEquals("1", Stats.getCurrentLevel(1));
        // For these arguments the result, cast to Double, is 4300.0, compared with no tolerance.
        assertEquals(4300.0, (Double) Stats.checkMaxValue("99999", 4310, false, true), 0);
    }

    private static String dbName() {
        // Takes the first database that is neither the questions database nor a journal file; if
        // there is none, it fails.
        for (String name : RuntimeEnvironment.getApplication().databaseList()) {
            if (!name.startsWith("Trivial_Questions") && !name.endsWith("-journal")) {
                return name;
            }
        }
        throw new AssertionError("no database");
    }
}
