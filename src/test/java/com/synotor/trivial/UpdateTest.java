package com.synotor.trivial;

import android.os.Environment;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.task.Update;
import com.synotor.trivial.utils.ExternalAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J7's update of the questions from the game server stand-in, which must be running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class UpdateTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    private Phone phone;
    private int online;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no check running
        Update.isCheckingUpdate = false;
        Update.isUpdating = false;
        // The phone's storage has room for the downloads
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        online = ExternalAccess.downloadData("getVersao", new String[]{"idv"}, new String[]{"0"}).getJSONObject(0).getInt("Versao");
        phone = new Phone().boot(MainScreenActivity.class);
        phone.tap("btn_definicoes", 1);
        phone.settle(100);
    }

    /** Taps "update questions" and waits for the pop-up; returns its message. */
    private String checkForUpdate() {
        phone.top().findViewById(R.id.btn_atualizarPerguntas).performClick();
        return popUp();
    }

    private String popUp() {
        until(() -> {
            try {
                return phone.find("btn_acao1", 1).isShown();
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        return ((TextView) phone.find("txt_pergunta", 1)).getText().toString();
    }

    private void until(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            phone.settle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newerQuestionsAreDownloadedAndTheGameRestarts() {
        assertTrue(Integer.parseInt(App.DB().getValue("VersaoOnline")) < online);
        assertEquals("New questions are available. Update now?", checkForUpdate());
        phone.tap("btn_acao1", 1);
        phone.settle(100);
        assertEquals("The questions were updated. The game will restart.", popUp());
        assertEquals("" + online, App.DB().getValue("VersaoOnline"));
        // The reopened database reads the downloaded file
        assertEquals(online, App.DB().getQuestionVersion(1));
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + App.getContext().getPackageName() + "/question_imgs/q_circle_red.png").isFile());

        phone.tap("btn_acao1", 1);
        phone.settle(200);
        assertEquals(1, phone.stack.size());
        assertTrue(phone.top() instanceof MainScreenActivity);
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersion() {
        int shipped = App.DB().getQuestionVersion(1);
        App.DB().updateVersion(online);
        assertEquals("Your questions are up to date.", checkForUpdate());
        phone.tap("btn_acao1", 1);

        App.DB().updateVersion(online - 1);
        assertEquals("New questions are available. Update now?", checkForUpdate());
        phone.tap("btn_acao2", 1);
        phone.settle(200);
        assertEquals("" + (online - 1), App.DB().getValue("VersaoOnline"));
        assertEquals(shipped, App.DB().getQuestionVersion(1));
    }
}
