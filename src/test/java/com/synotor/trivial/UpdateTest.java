/*
 * Checks the questions update from the settings screen against a running game server. Before each
 * test the update task's static flags are reset, the storage is given free space, the server's
 * current questions version is read and the settings screen is opened. One test accepts the
 * offered update and follows it through the download, the reopened database and the restart. One
 * finds nothing newer or declines the offer. One serves a broken image from a local socket to show
 * that a failed download is tried again in full.
 */
package com.synotor.trivial;

import android.os.Environment;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.task.Update;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.FileCopy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings' update of the questions from the game server stand-in, which must be running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class UpdateTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    private Phone phone;
    /**
     * The questions version the server offers now; the tests compare the stored VersaoOnline with
     * it.
     */
    private int online;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no check running
        Update.isCheckingUpdate = false;
        // These flags are static and outlive a test; without this reset, a flag set in an earlier
        // test would carry over.
        Update.isUpdating = false;
        // The phone's storage has room for the downloads
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // With idv 0, the answer's first entry carries the Versao the server currently serves.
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
            // find throws IllegalArgumentException while the pop-up is not there yet, which counts
            // as not done.
            try {
                return phone.find("btn_acao1", 1).isShown();
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        // txt_pergunta holds the pop-up's message.
        return ((TextView) phone.find("txt_pergunta", 1)).getText().toString();
    }

    private void until(BooleanSupplier done) {
        // At most 150 rounds of settle(100); the final assert fails the test if the condition
        // never became true, instead of waiting forever.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            phone.settle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newerQuestionsAreDownloadedAndTheGameRestarts() {
        // The seeded version must be older than the server's, or no update is offered, as the last
        // test shows.
        assertTrue(Integer.parseInt(App.DB().getValue("VersaoOnline")) < online);
        assertEquals("New questions are available. Update now?", checkForUpdate());
        // btn_acao1 accepts the update.
        phone.tap("btn_acao1", 1);
        phone.settle(100);
        assertEquals("The questions were updated. The game will restart.", popUp());
        // The stored version now matches the server's, so a new check would report the questions
        // up to date.
        assertEquals("" + online, App.DB().getValue("VersaoOnline"));
        // The reopened database reads the downloaded file
        assertEquals(online, App.DB().getQuestionVersion(1));
        // Images go under the package's folder in external storage, in question_imgs.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + App.getContext().getPackageName() + "/question_imgs/q_circle_red.png").isFile());

        // Confirming the restart leaves the main screen as the only activity on the stack.
        phone.tap("btn_acao1", 1);
        phone.settle(200);
        assertEquals(1, phone.stack.size());
        assertTrue(phone.top() instanceof MainScreenActivity);
    }

    /** An image download that breaks off leaves no file, so the next try downloads the image again. */
    @Test
    public void brokenImageDownloadIsTriedAgain() throws Exception {
        // Port 0 takes any free port; the socket listens on the loopback address only, with a
        // backlog of 2 for the two downloads.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            // a chunk of ten bytes that ends after five, then the whole image
            for (String body : new String[]{"a\r\nbroke", "5\r\nwhole\r\n0\r\n\r\n"}) {
                // Connections are answered one after another, so the first download gets the
                // cut-off body and the second the complete one.
                try (Socket s = server.accept()) {
                    // One read takes in the request; its content is not checked.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + body).getBytes("UTF-8"));
                } catch (Exception e) {
                    // An error ends the thread, and the join below still returns.
                    return;
                }
            }
        });
        serving.start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/q_broken.png";
        // An empty string is what a failed download returns.
        assertEquals("", FileCopy.downloadImg(url, "question_imgs", true));
        // The second connection gets the complete body, and the returned path points to the saved
        // file.
        String path = FileCopy.downloadImg(url, "question_imgs", true);
        assertEquals("whole", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        // Waits until both answers are written before the socket is closed.
        serving.join();
        server.close();
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersion() {
        // The version of the local questions before anything is offered.
        int shipped = App.DB().getQuestionVersion(1);
        // updateVersion sets the VersaoOnline value that the check compares; when it equals the
        // server's, no update is offered.
        App.DB().updateVersion(online);
        assertEquals("Your questions are up to date.", checkForUpdate());
        // Closes the pop-up before the next check.
        phone.tap("btn_acao1", 1);

        App.DB().updateVersion(online - 1);
        assertEquals("New questions are available. Update now?", checkForUpdate());
        // btn_acao2 declines the update.
        phone.tap("btn_acao2", 1);
        phone.settle(200);
        // Declining downloads nothing: the stored version and the questions' version stay as they
        // were.
        assertEquals("" + (online - 1), App.DB().getValue("VersaoOnline"));
        assertEquals(shipped, App.DB().getQuestionVersion(1));
    }
}
