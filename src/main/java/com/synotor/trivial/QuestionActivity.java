/*
 * Plays one round of questions from GameManager's static state. showQuestion fills the screen,
 * resets the timer and posts a delayed start that opens answering; in timed modes _timerRunnable
 * then reposts itself every TIME_PROGRESS_BAR_UPDATE ms and calls answer(-1) when time runs out. A
 * tap goes through doButtonAnswer, optionally via a confirmation pop-up, to answer, which clears
 * _isAnswering, scores through Stats, records the result in GameManager and the database, locks
 * the buttons and posts nextQuestion. All delayed work runs on _handler, which is cleared in
 * onDestroy and on leaving. After NUMBER_OF_QUESTIONS questions endGame opens the final screen, or
 * sends the duel, and the send callback opens the multiplayer result screen.
 */
package com.synotor.trivial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.MultiplayerSendDuelProtocol;
import com.synotor.trivial.objetos.Question;
import com.synotor.trivial.utils.BackgroundMusic;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.FileCopy;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.popup.PopUpImageView;

import java.util.ArrayList;

/**
 * Question screen. Shows GameManager's current question with its four answers, runs the answer
 * timer in the timed modes and scores each answer through Stats. After the last question it ends
 * the game and opens the final screen, or sends the duel in multiplayer.
 */
public class QuestionActivity extends SuperActivity implements OnClickListener, MultiplayerSendDuelProtocol {

	/**
	 * Read by SuperActivity to play the time trial track instead of the background music.
	 */
	public boolean shouldPlayTimeTrialMusic = false;

	/**
	 * Button i shows answer i of the question's answer list, so the order here maps indexes both
	 * ways.
	 */
	private static final int[] ANSWER_BUTTONS = new int[]{R.id.btn_resposta1, R.id.btn_resposta2, R.id.btn_resposta3, R.id.btn_resposta4};
	/**
	 * The last seconds of the timer tick and show in red.
	 */
	private static final int SECONDS_WARNING = 5;

	/**
	 * Created as the activity is constructed on the main thread, so every post here runs on the
	 * main thread.
	 */
	private final Handler _handler = new Handler();
	private String _gameMode;
	private boolean _isTimed;
	/**
	 * Only the stored string "1" turns confirmation on.
	 */
	private boolean _isConfirmacaoOn;
	private Question _question;
	private String _imageUrl = "";
	/**
	 * True while the current question takes an answer
	 */
	private boolean _isAnswering = false;
	/**
	 * True while the answer confirmation pop-up is open
	 */
	private boolean _isConfirming = false;
	/**
	 * Uptime in ms when answering opened; all elapsed times count from here.
	 */
	private long _startTime;
	/**
	 * Milliseconds used on the current question; stays 0 in the untimed mode, so a correct answer
	 * there is scored as instant.
	 */
	private long _elapsedTime;
	/**
	 * Extra milliseconds this question got from the bonus; they run before the normal time.
	 */
	private int _bonusTime = 0;
	/**
	 * -1 means no second has been shown yet for this question, so its first display never ticks.
	 */
	private int _lastSecondShown = -1;
	private PopUpImageView _popupImage;

	// -----------------------------------------------------------
	// * CREATION *
	// -----------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pergunta);

		Bundle settings = App.DB().getValues(new String[]{"isConfirmacaoOn", "CategoriaSelecionada"});
		_isConfirmacaoOn = "1".equals(settings.getString("isConfirmacaoOn"));
		_gameMode = GameManager.getGameMode();
		// "fun" has no timer; "desafio" and "multiplayer" are timed
		_isTimed = !_gameMode.equals(Constants.GAME_MODE_NO_TIME);
		// Timed modes play the time trial track from onResume.
		shouldPlayTimeTrialMusic = _isTimed;

		setListeners();
		setCategory(settings.getString("CategoriaSelecionada"));

		// The untimed mode hides the bar and the seconds.
		if (!_isTimed) {
			findViewById(R.id.pb_timer).setVisibility(View.GONE);
			findViewById(R.id.lbl_timer).setVisibility(View.GONE);
		}
		// updateTimer shows the bonus label only while bonus time remains.
		findViewById(R.id.lbl_extraTime).setVisibility(View.GONE);
		// INVISIBLE keeps the points text's space so the layout does not shift when it appears.
		findViewById(R.id.txt_pontosAdquiridosAnimados).setVisibility(View.INVISIBLE);
		((ProgressBar) findViewById(R.id.pb_timer)).setMax(Constants.MAXIMUM_TIME_TO_ANSWER);

		showQuestion();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The isPlayingTT check keeps a resume from restarting a track already playing.
		if (shouldPlayTimeTrialMusic && !App.Music().isPlayingTT) {
			App.Music().playTimeTrialMusic();
		}
	}

	@Override
	public void onDestroy() {
		// Drops every pending post (the delayed start, the timer and the next question) so none
		// runs after the activity is gone.
		_handler.removeCallbacksAndMessages(null);
		if (_popupImage != null && _popupImage.isVisible) {
			try {
				// The zoom pop-up is closed before the activity goes; a failure there is only
				// printed.
				_popupImage.realDismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_popupImage = null;
		super.onDestroy();
	}

	private void setListeners() {
		for (int id : ANSWER_BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.img_pergunta).setOnClickListener(this);
	}

	private void setCategory(String category) {
		// An empty stored category means all categories; any other value is parsed as a number, so
		// a non-numeric value throws NumberFormatException.
		int myCategory = Utils.isEmptyDB(category) ? Stats.CATEGORY_ALL : Integer.parseInt(category);

		ImageView imgCategoria = (ImageView) findViewById(R.id.btn_categoriaAtual);
		imgCategoria.setBackgroundResource(GameManager.getBackgroundForCategory(myCategory));
		imgCategoria.setImageResource(GameManager.getImageForCategory(myCategory));
		((TextView) findViewById(R.id.txt_tituloCategoria)).setText(GameManager.getTitleForCategory(myCategory));
	}

	// -----------------------------------------------------------
	// * QUESTION *
	// -----------------------------------------------------------
	private void showQuestion() {
		_question = GameManager.getCurrentQuestion();
		_imageUrl = getImageUrl(_question);

		// An image question whose image cannot be had is swapped for another question
		for (int i = 0; i < Constants.NUMBER_OF_QUESTIONS && _imageUrl == null; i++) {
			GameManager.replaceQuestion();
			_question = GameManager.getCurrentQuestion();
			_imageUrl = getImageUrl(_question);
		}

		((TextView) findViewById(R.id.txt_numeroPergunta)).setText((GameManager.CurrentQuestionIndex + 1) + "/" + Constants.NUMBER_OF_QUESTIONS);
		((TextView) findViewById(R.id.txt_pontos)).setText(Utils.formatPoints(Stats.getCurrentGamePoints()));
		((TextView) findViewById(R.id.txt_pergunta)).setText(_question.Question);

		ImageView imgPergunta = (ImageView) findViewById(R.id.img_pergunta);
		// An empty address, as for a question without an image, hides the image view.
		if (Utils.isEmpty(_imageUrl)) {
			imgPergunta.setVisibility(View.GONE);
		} else {
			imgPergunta.setVisibility(View.VISIBLE);
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			ImageLoader.getInstance().displayImage(_imageUrl, imgPergunta, options);
		}

		// The question needs at least four answers, one per button.
		ArrayList<String> answers = _question.getAnswers();
		for (int i = 0; i < ANSWER_BUTTONS.length; i++) {
			Button button = (Button) findViewById(ANSWER_BUTTONS[i]);
			button.setText(answers.get(i));
			button.setBackgroundResource(R.drawable.rounded_answer);
			button.setEnabled(true);
		}

		// The bonus from a reward video is given once, to the first timed question after it
		_bonusTime = 0;
		// The flag is only used up in a timed mode, so in the untimed mode it stays set for a
		// later timed question.
		if (_isTimed && GameManager.hasExtraSeconds) {
			GameManager.hasExtraSeconds = false;
			_bonusTime = Constants.DURATION_BONUS_TIME;
		}
		// Reset before updateTimer so that the full time, bonus included, shows during the start
		// delay.
		_elapsedTime = 0;
		_lastSecondShown = -1;
		updateTimer();

		// Answers are taken, and the time counted, a moment after the question shows
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Until now taps on the answers are ignored.
				_isAnswering = true;
				_startTime = SystemClock.uptimeMillis();
				if (_isTimed) {
					// The first timer tick comes one update interval after answering opens.
					_handler.postDelayed(_timerRunnable, Constants.TIME_PROGRESS_BAR_UPDATE);
				}
			}
		}, Constants.DURATION_QUESTION_ANIMATION_DELAY);
	}

	/**
	 * @return "" for a question without an image, the image's address for the image loader, or
	 * null when its image is neither downloaded nor in the assets
	 */
	private String getImageUrl(Question question) {
		// No image means "", which shows the question without one.
		if (Utils.isEmptyDB(question.Image)) {
			return "";
		}
		String path = FileCopy.downloadImg(question.Image, Constants.FOLDER_IMAGES_FOR_QUESTIONS, false);
		if (Utils.isEmpty(path)) {
			// A failed download returns null, the case showQuestion replaces.
			return null;
		}
		return path.startsWith("assets://") ? path : "file://" + path;
	}

	private final Runnable _timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops the chain once the question has been answered.
			if (!_isAnswering) {
				return;
			}
			// Uptime does not count deep sleep, so time with the device asleep is not counted
			// against the player.
			_elapsedTime = SystemClock.uptimeMillis() - _startTime;
			updateTimer();
			// Time runs out at the normal maximum plus this question's bonus; otherwise the tick
			// reposts itself.
			if (_elapsedTime >= Constants.MAXIMUM_TIME_TO_ANSWER + _bonusTime) {
				// Late answer
				answer(-1);
			} else {
				_handler.postDelayed(this, Constants.TIME_PROGRESS_BAR_UPDATE);
			}
		}
	};

	/**
	 * The bonus seconds run first, shown in lbl_extraTime; then the bar counts down the normal
	 * time.
	 */
	private void updateTimer() {
		if (!_isTimed) {
			return;
		}
		// The total left is split into bonus and normal time: with a 20000 ms maximum and a 5000
		// ms bonus, 2000 ms in gives 23000 left, 3000 of them bonus (label 3) and a full bar; 7000
		// ms in gives no bonus and 18000 on the bar.
		long timeLeft = Math.max(0, Constants.MAXIMUM_TIME_TO_ANSWER + _bonusTime - _elapsedTime);
		long bonusLeft = Math.max(0, timeLeft - Constants.MAXIMUM_TIME_TO_ANSWER);
		timeLeft = Math.min(timeLeft, Constants.MAXIMUM_TIME_TO_ANSWER);

		((ProgressBar) findViewById(R.id.pb_timer)).setProgress((int) timeLeft);

		TextView lblExtraTime = (TextView) findViewById(R.id.lbl_extraTime);
		if (bonusLeft > 0) {
			lblExtraTime.setText(getString(R.string.bonus_segundos, (int) Math.ceil(bonusLeft / 1000.0)));
			lblExtraTime.setVisibility(View.VISIBLE);
		} else {
			lblExtraTime.setVisibility(View.GONE);
		}

		// Rounded up, so 4001 ms shows as 5 and the label reaches 0 only when no time is left.
		int seconds = (int) Math.ceil(timeLeft / 1000.0);
		TextView lblTimer = (TextView) findViewById(R.id.lbl_timer);
		lblTimer.setText("" + seconds);
		// The seconds turn red at SECONDS_WARNING and below.
		lblTimer.setTextColor(getResources().getColor(seconds <= SECONDS_WARNING ? R.color.red_seconds : R.color.white));
		if (seconds != _lastSecondShown) {
			// A tick sounds once per new second inside the warning range, never on the first
			// display of a question and never at 0.
			if (_lastSecondShown != -1 && seconds > 0 && seconds <= SECONDS_WARNING) {
				App.Music().playSoundEffect(BackgroundMusic.SOUND_TICK);
			}
			_lastSecondShown = seconds;
		}
	}

	// -----------------------------------------------------------
	// * ANSWER *
	// -----------------------------------------------------------
	@Override
	public void onClick(View v) {
		// A null view is ignored.
		if (v == null) {
			return;
		}
		if (v.getId() == R.id.img_pergunta) {
			doButtonZoomImage(v);
			return;
		}
		for (int i = 0; i < ANSWER_BUTTONS.length; i++) {
			if (v.getId() == ANSWER_BUTTONS[i]) {
				// A button matching several entries would answer once per match; the ids here are
				// distinct.
				doButtonAnswer(i);
			}
		}
	}

	public void doButtonZoomImage(View v) {
		// Without an image there is nothing to zoom.
		if (Utils.isEmpty(_imageUrl)) {
			return;
		}
		int[] location = new int[2];
		v.getLocationInWindow(location);
		// The pop-up gets the image's position in the window and its size.
		_popupImage = new PopUpImageView(this, _imageUrl, new Point(location[0], location[1]), new Point(v.getWidth(), v.getHeight()));
		_popupImage.show();
	}

	private void doButtonAnswer(final int index) {
		// Taps before answering opens, or after an answer, are ignored.
		if (!_isAnswering) {
			return;
		}
		if (!_isConfirmacaoOn) {
			answer(index);
			return;
		}

		// Answer confirmation: the chosen answer is marked until the player confirms it
		findViewById(ANSWER_BUTTONS[index]).setBackgroundResource(R.drawable.rounded_answer_orange);
		// Lets answer close this pop-up when time runs out first.
		_isConfirming = true;
		PopUp.show(this, PopUp.POPUP_TWO_BUTTONS);
		PopUp.setMessage(getString(R.string.resposta_final));
		PopUp.setButtonTextAndListener(getString(R.string.sim), new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUp.hide();
				_isConfirming = false;
				answer(index);
			}
		}, PopUp.BUTTON_ONE);
		PopUp.setButtonTextAndListener(getString(R.string.nao), new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUp.hide();
				_isConfirming = false;
				// Declining restores the button's normal background and leaves the question open.
				findViewById(ANSWER_BUTTONS[index]).setBackgroundResource(R.drawable.rounded_answer);
			}
		}, PopUp.BUTTON_TWO);
	}

	/**
	 * Scores the answer at the given position; -1 is a late answer.
	 */
	private void answer(int index) {
		// Cleared first so that the timer and the answer buttons stop at once.
		_isAnswering = false;
		_handler.removeCallbacks(_timerRunnable);
		if (_isTimed) {
			// Elapsed time is capped at the question's limit, so a late answer never counts more
			// than the limit.
			_elapsedTime = Math.min(SystemClock.uptimeMillis() - _startTime, Constants.MAXIMUM_TIME_TO_ANSWER + _bonusTime);
		}
		// A late answer closes the confirmation pop-up
		if (_isConfirming) {
			_isConfirming = false;
			PopUp.hide();
		}

		ArrayList<String> answers = _question.getAnswers();
		// -1 is never correct, and the check keeps answers.get from seeing it.
		boolean isCorrect = index != -1 && _question.isCorrectAnswer(answers.get(index));
		String points;

		if (isCorrect) {
			// Time spent inside the bonus seconds does not count
			points = Stats.calculateScore(Math.max(0, _elapsedTime - _bonusTime));
			App.Music().playSoundEffect(BackgroundMusic.SOUND_CORRECT);
			showPointsAnimation(points);
		} else {
			// A wrong or late answer ends the current streak.
			Stats.incrementSerie(false);
			points = "0";
			App.Music().playSoundEffect(BackgroundMusic.SOUND_WRONG);
			vibrate(index == -1);
			// A late answer has no chosen button to mark red.
			if (index != -1) {
				findViewById(ANSWER_BUTTONS[index]).setBackgroundResource(R.drawable.rounded_answer_red);
			}
		}

		for (int i = 0; i < ANSWER_BUTTONS.length; i++) {
			findViewById(ANSWER_BUTTONS[i]).setEnabled(false);
		}
		// The correct answer turns green; a wrong choice stays red beside it.
		findViewById(ANSWER_BUTTONS[_question.getCorrectAnswerIndex()]).setBackgroundResource(R.drawable.rounded_answer_green);

		GameManager.addScoreForQuestion(points);
		App.DB().updateQuestionStats(_question.ID, isCorrect);
		// The shown score is reread from Stats after this question's points are added.
		GameManager.CurrentScore = Stats.getCurrentGamePoints();
		((TextView) findViewById(R.id.txt_pontos)).setText(Utils.formatPoints(GameManager.CurrentScore));

		// The next question, or the end of the game, comes after the screen-change delay.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				nextQuestion();
			}
		}, Constants.DURATION_CHANGE_SCREEN_ANIMATION);
	}

	private void showPointsAnimation(String points) {
		final TextView txtPoints = (TextView) findViewById(R.id.txt_pontosAdquiridosAnimados);
		txtPoints.setText("+" + points);
		// The same view is reused for every question, so its alpha and position are reset before
		// each run.
		txtPoints.setAlpha(1);
		txtPoints.setTranslationY(0);
		txtPoints.setVisibility(View.VISIBLE);
		// Floats up by its own height while fading, then hides again at the end.
		txtPoints.animate().translationY(-txtPoints.getHeight()).alpha(Constants.ALPHA_POINT_ANIMATION_END)
				.setDuration(Constants.DURATION_POINT_ANIMATION_MOVE).withEndAction(new Runnable() {
					@Override
					public void run() {
						txtPoints.setVisibility(View.INVISIBLE);
					}
				});
	}

	/**
	 * A wrong answer vibrates once, longer; a late one twice.
	 */
	private void vibrate(boolean isLate) {
		try {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (isLate) {
				// Pattern {0, on, pause, on} with -1 starts at once and gives two pulses without
				// repeating; a wrong answer gets one VIBRATION_DURATION_WRONG pulse.
				vibrator.vibrate(new long[]{0, Constants.VIBRATION_DURATION, Constants.VIBRATION_DELAY, Constants.VIBRATION_DURATION}, -1);
			} else {
				vibrator.vibrate(Constants.VIBRATION_DURATION_WRONG);
			}
		} catch (Exception e) {
			// A vibration failure is only printed.
			e.printStackTrace();
		}
	}

	private void nextQuestion() {
		// The delayed call is skipped once the activity is finishing, as after leaving.
		if (isFinishing()) {
			return;
		}
		GameManager.CurrentQuestionIndex++;
		// After NUMBER_OF_QUESTIONS questions the game ends instead of showing another.
		if (GameManager.CurrentQuestionIndex >= Constants.NUMBER_OF_QUESTIONS) {
			endGame();
		} else {
			showQuestion();
		}
	}

	// -----------------------------------------------------------
	// * END OF GAME *
	// -----------------------------------------------------------
	private void stopTimeTrialMusic() {
		if (shouldPlayTimeTrialMusic) {
			// Cleared so that onResume does not start the track again and a second call does
			// nothing.
			shouldPlayTimeTrialMusic = false;
			App.Music().stopTimeTrialMusic();
		}
	}

	private void endGame() {
		stopTimeTrialMusic();
		// The game's last streak ends here, so it counts for the best streak
		Stats.incrementSerie(false);
		// Flags the app to offer its rating prompt.
		App.shouldShowRateApp = true;

		GameManager.endTheGame();

		if (_gameMode.equals(Constants.GAME_MODE_MULTIPLAYER)) {
			// In multiplayer this activity stays open until duelSentSuccessful reports the send.
			MultiplayerManager.sendDuelWithCompletionDelegate(this);
		} else {
			// An empty record makes the final screen check the records of this game
			FinalScreenActivity.currentRecord = "";
			startActivity(new Intent(this, FinalScreenActivity.class));
			// Finishing here keeps back from returning to the finished round.
			finish();
		}
	}

	@Override
	public void duelSentSuccessful(boolean success, MultiplayerSendErrors error) {
		if (success) {
			// The static fields are set before the result screen starts, since it reads them in
			// onCreate; duelHistory is cleared so that it shows just this duel.
			FinalScreenMultiplayerActivity.duelObj = MultiplayerManager.playingDuel;
			FinalScreenMultiplayerActivity.duelHistory = null;
			FinalScreenMultiplayerActivity.viewType = FinalScreenMultiplayerActivity.FinalScreenType.FinalScreenAwaitingResponse;
			startActivity(new Intent(this, FinalScreenMultiplayerActivity.class));
			finish();
		} else {
			// A failed send shows the connection message, and OK leaves the game.
			PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(getString(R.string.erro_necessario_conexao));
			PopUp.setButtonTextAndListener(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
					finish();
				}
			}, PopUp.BUTTON_ONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving asks first; the timer keeps running meanwhile
		PopUp.show(this, PopUp.POPUP_TWO_BUTTONS);
		PopUp.setMessage(getString(R.string.deseja_sair));
		PopUp.setButtonTextAndListener(getString(R.string.sim), new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUp.hide();
				// Leaving clears answering and all pending posts so that no timer or next question
				// fires after the back press.
				_isAnswering = false;
				_handler.removeCallbacksAndMessages(null);
				stopTimeTrialMusic();
				// The default back press then closes the activity.
				QuestionActivity.super.onBackPressed();
			}
		}, PopUp.BUTTON_ONE);
		PopUp.setButtonTextAndListener(getString(R.string.nao), new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUp.hide();
			}
		}, PopUp.BUTTON_TWO);
	}
}
