/*
 * Boots the main screen on a fresh run, waits until the local database records a cross-promotion
 * version, then checks what the feed stored and how two screens use it: the cover flow on the
 * final screen reached by playing a full game, and the language grid in settings. Activity starts
 * are read from Robolectric's shadow application, whose queue the started helper drains one intent
 * at a time.
 */
package com.synotor.trivial;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dolphinwang.imagecoverflow.CoverFlowView;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.objetos.CrossApp;
import com.synotor.trivial.objetos.LangApp;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cross-promotion feed of the game server stand-in (which must be running): its load at start,
 * the final screen's cover flow and the settings' other-language grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CrossPromotionTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    /**
     * Built anew for each test in setUp, so no screen state carries over between tests.
     */
    private Phone phone;

    /** A fresh start: the first screen loads the feed. */
    @Before
    public void setUp() {
        App.firstRunSinceClose = true;
        // Registers free blocks for the external storage path so StatFs queries on it report space
        // under Robolectric.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        phone = new Phone().boot(MainScreenActivity.class);
        // Polls up to 100 times, 100 ms each, until CROSSPROMOTION_VERSION is non-empty; if the
        // feed never arrives the loop just ends and the assertions below fail.
        for (int i = 0; i < 100 && App.DB().getValue("CROSSPROMOTION_VERSION").isEmpty(); i++) {
            phone.settle(100);
        }
    }

    /**
     * Removes and returns the oldest queued started intent, or null; a bare call clears what came
     * before so the next call sees only the tap's intent.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void finalScreenCoverFlowOpensTheAppOrItsPage() {
        List<String> names = new ArrayList<>();
        for (CrossApp app : App.DB().getCrossPromotionApps()) {
            names.add(app.name);
            assertNotNull(app.name, BitmapFactory.decodeFile(app.img));
        }
        // A null comparator sorts by natural order, so the check does not depend on the order the
        // database returns.
        names.sort(null);
        assertEquals("[Kleurenmatch, Sudoku Zen, Woordtegels]", names.toString());

        phone.tap("btn_novoJogo", 1);
        phone.tap("btn_categoriaHistoria", 1);
        phone.settle(0);
        // Each question waits out its entry animation before the first answer is tapped, then the
        // screen-change animation, so every tap lands on a ready question.
        for (int q = 0; q < Constants.NUMBER_OF_QUESTIONS; q++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_QUESTION_ANIMATION_DELAY));
            phone.tap("btn_resposta1", 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_CHANGE_SCREEN_ANIMATION));
        }
        phone.settle(0);
        assertTrue(phone.top() instanceof FinalScreenActivity);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.rl_crossPromotion).getVisibility());
        assertTrue(((TextView) phone.top().findViewById(R.id.lbl_numeroDownloads)).getText().toString().endsWith("+"));
        CoverFlowView<?> coverFlow = (CoverFlowView<?>) phone.top().findViewById(R.id.apps_coverflow);
        assertEquals(3, coverFlow.getAdapter().getCount());

        // Not installed: its store page
        started();
        // With no launcher registered for the package, the tap yields a market view intent.
        phone.tap("apps_coverflow", 1);
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = page.getDataString();
        assertTrue(url, url.startsWith("market://details?id=com.example."));

        // Installed: the app itself
        String pkg = url.substring(url.lastIndexOf('=') + 1);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // A launcher entry matching MAIN plus LAUNCHER for just this package lets the shadow
        // package manager report the app as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        phone.tap("apps_coverflow", 1);
        Intent app = started();
        assertEquals(pkg, app.getComponent().getPackageName());
    }

    @Test
    public void settingsOfferTheGameInOtherLanguages() {
        List<String> langs = new ArrayList<>();
        for (LangApp app : App.DB().getCrossPromotionAppsLangs()) {
            // A star marks entries whose URL uses the feed's package prefix.
            langs.add(app.Name + (app.URL.startsWith("market://details?id=com.example.trivia.") ? "*" : ""));
        }
        // The feed's languages (*) over the ones the app ships with
        assertEquals("[br, de*, en*, es*, fr*, gr, it*, nl, pl, pt*, ro, ru]", langs.toString());

        phone.tap("btn_definicoes", 1);
        phone.settle(200);
        ViewGroup grid = (ViewGroup) phone.top().findViewById(R.id.gridview_idiomas);
        assertTrue(grid.isShown());
        assertEquals(12, grid.getChildCount());
        // Children follow the list order above, so index 2 is en, shown in capitals.
        assertEquals("EN", ((TextView) grid.getChildAt(2).findViewById(R.id.btn_idioma)).getText().toString());
        // Index 7 is nl, the app's own language, so its cell is disabled.
        assertFalse("its own language", grid.getChildAt(7).isEnabled());
        started();
        grid.getChildAt(2).performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.trivia.en", store.getDataString());
    }
}
