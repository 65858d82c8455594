/*
 * Plays whole games through the real screens: each test boots the main screen on a fresh Phone,
 * taps its way into a category and moves the main looper's clock by hand, so answer times are
 * exact. It then checks the scores in GameManager.QuestionScore, the Stats records and the values
 * kept in App.DB(). The helpers build on each other: newGame opens a game through pickCategory,
 * answer wraps tapAnswer and then waits for the next question, and playRightAnswers repeats answer
 * for a whole game. GameManager is static, so setUp resets the state one test could leave for the
 * next.
 */
package com.synotor.trivial;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.objetos.Question;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Stats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game, its final screen and its rules, played through the screens as a player does.
 * The app's clock is moved by hand, so the answer times, and the scores, are exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GameTest {

	/** The background work that the test started ends with it. */
	@After
	public void finishBackground() throws Exception {
		Phone.finishBackground();
	}

	private Phone phone;

	@Before
	public void setUp() {
		// A static flag that survives between tests; a test that earns the bonus seconds would
		// otherwise give the next test more time to answer.
		GameManager.hasExtraSeconds = false;
		phone = new Phone().boot(MainScreenActivity.class);
	}

	private void idle(long ms) {
		// idleFor moves Robolectric's main-looper clock forward and runs every task that falls
		// due, so a timer never advances on its own between steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(String id) {
		// The cast assumes the found view is a TextView; any other view type throws
		// ClassCastException.
		return ((TextView) phone.find(id, 1)).getText().toString();
	}

	/** A text of the top activity itself (the host also finds the screens under it). */
	private String screenText(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	/** "New game", a category from the pop-up, and the question screen opens. */
	private void newGame(String categoryButton) {
		phone.tap("btn_novoJogo", 1);
		pickCategory(categoryButton);
	}

	private void pickCategory(String categoryButton) {
		phone.tap(categoryButton, 1);
		// settle(0) runs the tasks already queued so the new activity starts; the assert fails at
		// once if the category tap did not open a game.
		phone.settle(0);
		assertTrue(phone.top() instanceof QuestionActivity);
	}

	/** Taps the right (or a wrong) answer ms after the answers are taken. */
	private void tapAnswer(long ms, boolean right) {
		// The animation delay is waited first, so ms is counted from the moment the answers can be
		// taken; with ms 5000 the answer time is 5 s.
		idle(Constants.DURATION_QUESTION_ANIMATION_DELAY + ms);
		String correct = GameManager.getCurrentQuestion().AnswerCorrect;
		for (int i = 1; i <= 4; i++) {
			// With right true this finds the button showing the correct answer; with false, the
			// first button showing any other text. If nothing matches, no answer is tapped.
			if (text("btn_resposta" + i).equals(correct) == right) {
				phone.tap("btn_resposta" + i, 1);
				// Stops after one tap so a question never gets two answers.
				return;
			}
		}
	}

	/** Answers and waits for the next question. */
	private void answer(long ms, boolean right) {
		tapAnswer(ms, right);
		// Without this wait the next tap would land before the next question is on screen.
		idle(Constants.DURATION_CHANGE_SCREEN_ANIMATION);
	}

	private void playRightAnswers(long ms) {
		// One answer per question, then settle(0) lets the final screen open.
		for (int i = 0; i < Constants.NUMBER_OF_QUESTIONS; i++) {
			answer(ms, true);
		}
		phone.settle(0);
	}

	@Test
	public void timeTrialGameReachesFinalScreenWithScoreAndRecords() {
		newGame("btn_categoriaGeografia");
		for (Question q : GameManager.Questions) {
			assertTrue("geography has ids 1 to 13", q.ID >= 1 && q.ID <= 13);
		}
		assertEquals("1/10", screenText(R.id.txt_numeroPergunta));
		assertEquals("20", screenText(R.id.lbl_timer));
		assertTrue(((QuestionActivity) phone.top()).shouldPlayTimeTrialMusic);

		// Right answers after 5 s: the streak's maximum (200 + 7n(n+1)) less 50 each, 3810 in all
		playRightAnswers(5000);

		// Worked sum: 10 × 150 plus 7 × (0·1 + 1·2 + … + 9·10) = 1500 + 7 × 330 = 3810; with no
		// delay it is 2000 + 2310 = 4310, as the other tests expect.
		assertTrue(phone.top() instanceof FinalScreenActivity);
		// The screen shows the score with a dot as the thousands separator, while Stats keeps the
		// plain number.
		assertEquals("3.810", screenText(R.id.txt_valorAtingido));
		assertEquals("3810", Stats.getGamePointRecord(Stats.CATEGORY_GEOGRAPHY));
		assertEquals("10", Stats.getBestSerie(Stats.CATEGORY_GEOGRAPHY));
		assertEquals("1", Stats.getGameTotal(Stats.CATEGORY_GEOGRAPHY));
		assertEquals("10", Stats.getRightAnswersTotal(Stats.CATEGORY_GEOGRAPHY));
		assertTrue(App.shouldShowRateApp);
		// 3810 points take geography from level 0 to level 2
		Dialog levelUp = ShadowDialog.getLatestDialog();
		assertTrue(levelUp.isShowing());
		assertEquals("level 2", ((TextView) levelUp.findViewById(R.id.txt_level)).getText().toString());

		phone.tap("btn_sair", 1);
		phone.settle(0);
		assertTrue(phone.top() instanceof MainScreenActivity);
		// Back on the main screen, the points show the game just played.
		assertEquals("3.810", screenText(R.id.txt_pontos));
	}

	@Test
	public void wrongAndLateAnswersBreakTheStreak() {
		newGame("btn_categoriaHistoria");
		answer(0, true);
		answer(0, false);
		answer(0, true);
		answer(0, true);
		// Waiting the full MAXIMUM_TIME_TO_ANSWER makes the answer late, so the buttons are
		// already disabled and the tap scores nothing.
		tapAnswer(Constants.MAXIMUM_TIME_TO_ANSWER, true);
		assertFalse("too late", phone.find("btn_resposta1", 1).isEnabled());
		idle(Constants.DURATION_CHANGE_SCREEN_ANIMATION);
		answer(0, true);
		// The streak bonus grows only on consecutive right answers: 200 (n=0), a wrong 0, 200, 214
		// (n=1), a late 0, then 200 again; the total is 200+200+214+200 = 814 after six answers,
		// so 7/10 is shown.
		assertEquals(Arrays.asList("200", "0", "200", "214", "0", "200"), GameManager.QuestionScore);
		assertEquals("7/10", screenText(R.id.txt_numeroPergunta));
		assertEquals("814", screenText(R.id.txt_pontos));
	}

	@Test
	public void finalScreenSharesAndItsVideoGivesBonusSecondsOnce() {
		newGame("btn_categoriaCienciaNatureza");
		playRightAnswers(0);
		assertEquals("4.310", screenText(R.id.txt_valorAtingido));

		phone.tap("btn_partilhar", 1);
		// The share goes out as a chooser; the real share intent with the text sits inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I scored 4310 points"));

		// The tick must not be visible before the extra-time button is tapped, so the check after
		// the tap shows a change.
		assertNotEquals(View.VISIBLE, phone.top().findViewById(R.id.icn_tick).getVisibility());
		phone.tap("ll_ExtraTimeButton", 1);
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.icn_tick).getVisibility());

		phone.tap("btn_jogar", 1);
		phone.settle(0);
		assertTrue(phone.top() instanceof QuestionActivity);
		assertEquals("+5 s", screenText(R.id.lbl_extraTime));
		// 22 s is not late with the bonus, and the bonus seconds are not counted: 200 - 170
		answer(22000, true);
		tapAnswer(Constants.MAXIMUM_TIME_TO_ANSWER, true);
		idle(Constants.DURATION_CHANGE_SCREEN_ANIMATION);
		assertEquals(Arrays.asList("30", "0"), GameManager.QuestionScore);
	}

	@Test
	public void answerConfirmationAsksBeforeScoring() {
		// insertValue takes the value first and the key second, as insertValues pairs keys with
		// values.
		App.DB().insertValue("1", "isConfirmacaoOn");
		newGame("btn_categoriaArteLiteratura");
		tapAnswer(0, true);
		assertEquals("Is that your final answer?", text("txt_pergunta"));
		// The second button declines: the pop-up closes and no score is recorded.
		phone.tap("btn_acao2", 1);
		assertFalse(PopUp.isOpen);
		assertTrue(GameManager.QuestionScore.isEmpty());

		tapAnswer(0, true);
		phone.tap("btn_acao1", 1);
		assertEquals(1, GameManager.QuestionScore.size());
		// The exact score is not fixed here, only that an immediate right answer gets close to the
		// 200 maximum.
		assertTrue(Integer.parseInt(GameManager.QuestionScore.get(0)) > 190);
	}

	@Test
	public void questionQueryHonoursCategoryAndImageSetting() {
		// Category 6 with image questions turned off.
		App.DB().insertValues(new String[]{"CategoriaSelecionada", "isImageQuestionsOn"}, new String[]{"6", "0"});
		// Questions already seen come last, so the image question (77) is due next
		for (int id = 65; id <= 76; id++) {
			// updateQuestionStats(id, true) marks a question as having appeared, which pushes it
			// to the back of the query order.
			App.DB().updateQuestionStats(id, true);
		}
		for (Question q : App.DB().getQuestions(null)) {
			assertTrue("sports without images are 65 to 76", q.ID >= 65 && q.ID <= 76);
		}
		App.DB().insertValue("1", "isImageQuestionsOn");
		assertEquals(77, App.DB().getQuestions(null).get(0).ID);
	}

	@Test
	public void questionsStartAgainOnlyInACategoryWhoseQuestionsHaveAllAppeared() {
		// All of geography (1 to 13) and one question of history (14) have appeared
		for (int id = 1; id <= 14; id++) {
			App.DB().updateQuestionStats(id, true);
		}
		App.DB().checkQuestionUsage();
		// The private "db" field is read by reflection so the estatisticas_temp table can be
		// queried directly; only id 14 should remain, because geography's rows were cleared once
		// all of them had appeared.
		Cursor seen = ((SQLiteDatabase) ReflectionHelpers.getField(App.DB(), "db"))
				.rawQuery("SELECT idPergunta FROM estatisticas_temp WHERE idPergunta <= 26", null);
		assertEquals(1, seen.getCount());
		seen.moveToFirst();
		assertEquals(14, seen.getInt(0));
		// The cursor is closed by hand.
		seen.close();
	}

	@Test
	public void imageQuestionZoomsAndAMissingImageIsReplaced() {
		App.DB().insertValue("1", "isImageQuestionsOn");
		phone.tap("btn_novoJogo", 1);
		phone.tap("btn_categoriaDesportoLazer", 1);
		// The first question has its image in the assets, the second one's image cannot be had
		GameManager.Questions.set(0, App.DB().getQuestion(77));
		Question missing = GameManager.Questions.get(1);
		// A loopback address that serves nothing, so this image fails to load.
		missing.Image = "http://127.0.0.1/none/missing.png";
		phone.settle(300);

		View image = phone.find("img_pergunta", 1);
		phone.tap("img_pergunta", 1);
		assertTrue(phone.find("img_fullscreen", 1).isShown());
		// The full-screen image is a view separate from the question's image.
		assertNotEquals(image, phone.find("img_fullscreen", 1));

		answer(0, true);
		Question shown = GameManager.getCurrentQuestion();
		// The question whose image failed was swapped out, so the current one differs and its own
		// text is shown.
		assertNotEquals(missing.ID, shown.ID);
		assertEquals(shown.Question, screenText(R.id.txt_pergunta));
	}

	@Test
	public void backAsksBeforeQuitting() {
		newGame("btn_categoriaEntretenimento");
		// onBackPressed is called on the activity directly, as the back key would be.
		phone.top().onBackPressed();
		assertEquals("Do you want to quit this game?", text("txt_pergunta"));
		phone.tap("btn_acao2", 1);
		phone.settle(0);
		assertTrue(phone.top() instanceof QuestionActivity);

		phone.top().onBackPressed();
		phone.tap("btn_acao1", 1);
		phone.settle(0);
		assertTrue(phone.top() instanceof MainScreenActivity);
	}

	@Test
	public void funModeHasNoTimerAndHalfPoints() {
		App.DB().insertValue(Constants.GAME_MODE_NO_TIME, "ModoJogoSelecionado");
		((SuperActivity) phone.top()).doButtonNewGame(null);
		pickCategory("btn_categoriaGeografia");
		assertFalse(phone.top().findViewById(R.id.pb_timer).isShown());
		assertFalse(((QuestionActivity) phone.top()).shouldPlayTimeTrialMusic);
		// A 60 s wait still scores, because this mode has no timer; the points are half the timed
		// values of 200 and 214.
		answer(60000, true);
		answer(0, true);
		assertEquals(Arrays.asList("100", "114"), GameManager.QuestionScore);
	}

	@Test
	public void duelEndsBySendingItAndShowingTheDuel() {
		App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "CategoriaSelecionada", "ModoJogoSelecionado"},
				new String[]{"7", "Ann", "2", Constants.GAME_MODE_MULTIPLAYER});
		MultiplayerManager.init();
		// As the duel screen leaves it when no duel was loaded
		MultiplayerManager.multiplayerAllResults = new HashMap<>();
		ParseUser opponent = new ParseUser();
		opponent.playerID = 9;
		opponent.name = "Bob";
		MultiplayerManager.createDuelWith(opponent);
		((SuperActivity) phone.top()).startGame();
		phone.settle(0);
		// Answering right at once gives the same 4310 as a timed game, now stored as player1's
		// score.
		playRightAnswers(0);

		assertTrue(phone.top() instanceof FinalScreenMultiplayerActivity);
		// The final screen receives the very duel object that was played.
		assertEquals(MultiplayerManager.playingDuel, FinalScreenMultiplayerActivity.duelObj);
		assertEquals(4310, MultiplayerManager.playingDuel.player1.gameScore);
		assertEquals(9, MultiplayerManager.playingDuel.player2.playerID);
	}
}
