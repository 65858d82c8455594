/*
 * Drives sign-up, login, Facebook login and logout through the screens against a running server,
 * then checks the account data kept in App.DB(). The helpers write into fields and press buttons
 * directly on the top activity; until polls with settle until a condition holds, and popUp waits
 * for a one-button pop-up, reads it and closes it. Usernames and Facebook ids end in
 * System.nanoTime(), so reruns against the same server never reuse an account.
 */
package com.synotor.trivial;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.facebook.Profile;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.task.LoginTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Sign-up, login, Facebook login and logout against the game server stand-in, which must be running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    private Phone phone;

    /** Views of the top activity itself (the host also finds the screens under it). */
    private void type(int id, String text) {
        ((TextView) phone.top().findViewById(id)).setText(text);
    }

    private void click(int id) {
        // performClick calls the click handler directly, without touch events; the settle lets the
        // work it queues run.
        phone.top().findViewById(id).performClick();
        phone.settle(100);
    }

    private void until(BooleanSupplier done) {
        // At most 150 rounds of settle(100), about 15 s; the assert after the loop turns a timeout
        // into a failure.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            phone.settle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the one-button pop-up, returns its message and closes it. */
    private String popUp() {
        until(() -> {
            try {
                // find throws IllegalArgumentException while the pop-up's button is not there yet,
                // which counts as not shown.
                return phone.find("btn_acao1", 1).isShown();
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        String message = ((TextView) phone.find("txt_pergunta", 1)).getText().toString();
        // The pop-up is closed so the next step acts on the screen beneath it.
        phone.tap("btn_acao1", 1);
        phone.settle(100);
        return message;
    }

    private void signUp(String name, String username, String password, String confirmation) {
        type(R.id.txt_nome, name);
        type(R.id.txt_username, username);
        type(R.id.txt_password, password);
        type(R.id.txt_confirmarPassword, confirmation);
        click(R.id.btn_registo);
    }

    @Test
    public void signUpLogsInThenLogoutAndLoginInSettings() {
        String username = "ann" + System.nanoTime();
        phone = new Phone().boot(MainScreenActivity.class);
        // Without an account the multiplayer button asks first; its first button leads to the
        // login screen, whose sign-up button opens SignUpActivity.
        phone.tap("rl_btn_multiplayer_mode", 1);
        phone.tap("btn_acao1", 1);
        phone.settle(100);
        click(R.id.btn_registo);
        assertTrue(phone.top() instanceof SignUpActivity);

        signUp("Ann", username, "secret", "secret");
        // Sign-up closes, the login screen logs in by itself and closes too
        until(() -> phone.top() instanceof MainScreenActivity);
        assertEquals("Ann", App.DB().getValue("nomeUtilizador"));
        assertEquals(username, App.DB().getValue("Username"));
        String id = App.DB().getValue("idUtilizador");
        assertFalse(id.isEmpty());

        click(R.id.btn_definicoes);
        assertEquals("Ann", ((TextView) phone.top().findViewById(R.id.txt_nomeUtilizadorLogged)).getText().toString());
        click(R.id.btn_logout);
        phone.tap("btn_acao1", 1);
        // The stored id clears first, then the button label switches to "Log in"; the two are
        // awaited one after the other.
        until(() -> App.DB().getValue("idUtilizador").isEmpty());
        until(() -> "Log in".equals(((TextView) phone.top().findViewById(R.id.btn_logout)).getText().toString()));

        // After logout the same button opens the login screen.
        click(R.id.btn_logout);
        assertTrue(phone.top() instanceof LoginActivity);
        type(R.id.txt_username, username);
        type(R.id.txt_password, "secret");
        click(R.id.btn_login);
        // Logging in from settings returns to SettingsActivity with the id created at sign-up.
        until(() -> phone.top() instanceof SettingsActivity);
        assertEquals(id, App.DB().getValue("idUtilizador"));
        assertEquals("Ann", ((TextView) phone.top().findViewById(R.id.txt_nomeUtilizadorLogged)).getText().toString());
    }

    @Test
    public void loginAndSignUpShowTheirErrors() {
        String username = "bob" + System.nanoTime();
        phone = new Phone().boot(LoginActivity.class);
        click(R.id.btn_login);
        assertEquals("Please fill in every field.", popUp());
        // After a validation error the login button stays enabled for another try.
        assertTrue(phone.top().findViewById(R.id.btn_login).isEnabled());

        type(R.id.txt_username, username);
        type(R.id.txt_password, "x");
        click(R.id.btn_login);
        // The username does not exist yet, so the server rejects the login and no id is stored.
        assertEquals("Wrong username or password.", popUp());
        assertTrue(App.DB().getValue("idUtilizador").isEmpty());

        click(R.id.btn_registo);
        signUp("Bob", username, "one", "two");
        assertEquals("The passwords do not match.", popUp());
        signUp("", username, "one", "two");
        // Every failing check is reported, joined with a newline.
        assertEquals("Please fill in every field.\nThe passwords do not match.", popUp());
        signUp("Bob", username, "one", "one");
        // Signed up, the login screen logs in by itself and closes
        until(() -> phone.stack.isEmpty());
        assertFalse(App.DB().getValue("idUtilizador").isEmpty());

        // The same username again
        phone = new Phone().boot(SignUpActivity.class);
        // The upper-case copy is still refused as taken.
        signUp("Bob 2", username.toUpperCase(), "three", "three");
        assertEquals("That username is already taken.", popUp());
        assertTrue(phone.top() instanceof SignUpActivity);
        assertTrue(phone.top().findViewById(R.id.btn_registo).isEnabled());
    }

    /** A Facebook login whose profile never loads ends when the user cancels its dialog. */
    @Test
    public void facebookLoginWaitingForAProfileEndsWhenCancelled() {
        // With no current profile, the login keeps waiting for one.
        Profile.setCurrentProfile(null);
        phone = new Phone().boot(LoginActivity.class);
        LoginTask task = new LoginTask((LoginActivity) phone.top());
        // as the duel screen starts it when no profile is loaded
        task.execute("", "", -100000, null);
        phone.settle(500);
        // Cancelling the waiting dialog must let the task reach FINISHED.
        ShadowDialog.getLatestDialog().cancel();
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void facebookLoginRegistersTheAccountOnce() throws Exception {
        String facebookId = "" + System.nanoTime();
        // Writes an account with this id and name into the app's files directory; the asserts
        // below read the same id and name back after the Facebook login.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "facebook-account.json").toPath(),
                ("{\"id\":\"" + facebookId + "\",\"name\":\"Cy Facebook\",\"email\":\"cy@example.com\"}").getBytes("UTF-8"));
        phone = new Phone().boot(MainScreenActivity.class);
        phone.tap("rl_btn_multiplayer_mode", 1);
        phone.tap("btn_acao1", 1);
        phone.settle(100);
        click(R.id.btn_loginFacebookCustom);
        until(() -> phone.top() instanceof MainScreenActivity);
        assertEquals(facebookId, App.DB().getValue("idFacebook"));
        assertEquals("Cy Facebook", App.DB().getValue("nomeUtilizador"));
        String id = App.DB().getValue("idUtilizador");
        assertFalse(id.isEmpty());
        // Once logged in with Facebook, the main screen hides its Facebook block.
        assertEquals(View.GONE, phone.top().findViewById(R.id.rl_facebook).getVisibility());

        // Logged out, the same Facebook account logs in to the same player
        App.DB().logout();
        phone = new Phone().boot(LoginActivity.class);
        click(R.id.btn_loginFacebookCustom);
        until(() -> phone.stack.isEmpty());
        // The same Facebook id gets the same player id back, so no second account is made.
        assertEquals(id, App.DB().getValue("idUtilizador"));
        assertNotEquals("", App.DB().getValue("idFacebook"));
    }
}
