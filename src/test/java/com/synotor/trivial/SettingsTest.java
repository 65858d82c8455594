/*
 * Boots the main screen with Robolectric's MediaPlayer shadow, then checks the settings screen and
 * the sound that follows it. Each MediaPlayer created is recorded in players through the create
 * listener, and playing() filters that list to the started ones, so tests can count players and
 * follow their states. The tests cover checkboxes stored as "0"/"1" saved values with music
 * reacting at once, a failed music player being replaced, effects being released when they end,
 * intents from the settings buttons, logging out after a question, and a game with sounds off.
 * tearDown stops the app's music.
 */
package com.synotor.trivial;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.utils.BackgroundMusic;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings on this device, and music and sounds that follow them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

	private Phone phone;
	/**
	 * Shadows in the order the players were created; an index saved before an action marks the
	 * first player that action creates.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The device plays the raw sounds (each an hour long, so that no loop ends during a test)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// The listener is set before boot, so the main screen's own music player is recorded too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		phone = new Phone().boot(MainScreenActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		Phone.finishBackground();
		App.Music().stop();
	}

	private boolean checked(String id) {
		return ((CheckBox) phone.find(id, 1)).isChecked();
	}

	private String text(String id) {
		return ((TextView) phone.find(id, 1)).getText().toString();
	}

	private void openSettings() {
		phone.tap("btn_definicoes", 1);
		phone.settle(100);
		assertTrue(phone.top() instanceof SettingsActivity);
	}

	private void back() throws Exception {
		phone.back();
		phone.settle(100);
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void togglesAreStoredKeptOnReturnAndMusicFollowsAtOnce() throws Exception {
		// Music plays after boot with the default settings.
		assertTrue(App.Music().isPlaying);
		openSettings();
		phone.tap("checkbox_musicaFundo", 1);
		// Each tap stores the new state at once as "0" or "1".
		assertEquals("0", App.DB().getValue("isMusicaOn"));
		assertFalse(App.Music().isPlaying);
		phone.tap("checkbox_musicaFundo", 1);
		assertEquals("1", App.DB().getValue("isMusicaOn"));
		assertTrue(App.Music().isPlaying);

		// After these taps: music off again, game sounds off, answer confirmation on, image
		// questions off.
		phone.tap("checkbox_musicaFundo", 1);
		phone.tap("checkbox_sonsJogo", 1);
		phone.tap("checkbox_confirmarResposta", 1);
		phone.tap("checkbox_perguntasImagens", 1);
		assertEquals("0", App.DB().getValue("isSonsJogoOn"));
		assertEquals("1", App.DB().getValue("isConfirmacaoOn"));
		assertEquals("0", App.DB().getValue("isImageQuestionsOn"));

		back();
		// Coming back to the main screen does not start the music again.
		assertFalse("the main screen keeps the music off", App.Music().isPlaying);
		openSettings();
		assertFalse(checked("checkbox_musicaFundo"));
		assertFalse(checked("checkbox_sonsJogo"));
		assertTrue(checked("checkbox_confirmarResposta"));
		assertFalse(checked("checkbox_perguntasImagens"));
	}

	private List<ShadowMediaPlayer> playing() {
		return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).collect(Collectors.toList());
	}

	@Test
	public void musicThatFailsIsReplacedAndTheNewPlayerStillFollowsTheSetting() throws Exception {
		assertEquals(1, playing().size());
		// Simulates a playback error; the app replaces the failed player, so one player is still
		// playing.
		playing().get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(1, playing().size());
		openSettings();
		phone.tap("checkbox_musicaFundo", 1);
		// The toggle stops the replacement as well, so the setting reaches the new player.
		assertEquals(0, playing().size());
	}

	@Test
	public void eachSoundEffectIsReleasedWhenItEnds() {
		// Ticks of one second, the second one starting before the first has ended
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		int made = players.size();
		App.Music().playSoundEffect(BackgroundMusic.SOUND_TICK);
		// Trace: the first tick plays from 0 to 1000 ms and the second from 500 to 1500 ms. At
		// 1100 ms the first is released (END) and the second still plays; at 1600 ms the second
		// has been released too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		App.Music().playSoundEffect(BackgroundMusic.SOUND_TICK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(ShadowMediaPlayer.State.END, players.get(made).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(made + 1).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ShadowMediaPlayer.State.END, players.get(made + 1).getState());
	}

	@Test
	public void rateMailAndFacebookPageStartTheirIntents() {
		openSettings();
		phone.tap("btn_avaliarApp", 1);
		Intent rate = started();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The store link names the .nl package id.
		assertEquals("market://details?id=com.synotor.trivial.nl", rate.getDataString());

		phone.tap("btn_paginaFacebook", 1);
		assertEquals("https://www.facebook.com/example.page", started().getDataString());

		// The nl version hides the mail button; its action still sends the mail with the app's details
		View mail = phone.top().findViewById(R.id.btn_enviarMail);
		assertEquals(View.GONE, mail.getVisibility());
		mail.performClick();
		// The intent started is a chooser carrying the ACTION_SEND mail in EXTRA_INTENT.
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body carries the app's version name and code.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 3.3 (54)"));
	}

	@Test
	public void loginButtonOpensLoginWhenLoggedOutAndAsksBeforeLoggingOut() throws Exception {
		openSettings();
		assertEquals("Log in", text("btn_logout"));
		phone.tap("btn_logout", 1);
		// When logged out, the button opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

		back();
		// Saving a user id and name is enough for the settings screen to show the user as logged
		// in.
		App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador"}, new String[]{"7", "Ana"});
		openSettings();
		assertEquals("Log out", text("btn_logout"));
		assertEquals("Ana", text("txt_nomeUtilizadorLogged"));
		phone.tap("btn_logout", 1);
		assertEquals("Do you want to log out?", text("txt_pergunta"));
		// btn_acao2 declines: the user id is kept.
		phone.tap("btn_acao2", 1);
		assertEquals("7", App.DB().getValue("idUtilizador"));

		phone.tap("btn_logout", 1);
		// btn_acao1 confirms; after settling, the id is cleared and the label reads Log in again.
		phone.tap("btn_acao1", 1);
		phone.settle(500);
		assertEquals("", App.DB().getValue("idUtilizador"));
		assertEquals("Log in", text("btn_logout"));
	}

	@Test
	public void withGameSoundsOffAGameHasNoTimeTrialMusicAndNoEffects() throws Exception {
		openSettings();
		phone.tap("checkbox_sonsJogo", 1);
		back();
		phone.tap("btn_novoJogo", 1);
		phone.tap("btn_categoriaGeografia", 1);
		phone.settle(0);
		assertTrue(phone.top() instanceof QuestionActivity);
		// With game sounds off, the time-trial music does not start.
		assertFalse(App.Music().isPlayingTT);

		int made = players.size();
		// Waits out the question animation before answering.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_QUESTION_ANIMATION_DELAY));
		for (int b = 1; b <= 4; b++) {
			// Taps only the button whose text is the correct answer, so exactly one score is
			// recorded.
			if (text("btn_resposta" + b).equals(GameManager.getCurrentQuestion().AnswerCorrect)) {
				phone.tap("btn_resposta" + b, 1);
			}
		}
		assertEquals(1, GameManager.QuestionScore.size());
		// No MediaPlayer was created while answering, so no sound effect played.
		assertEquals("no sound effect was made", made, players.size());
	}
}
