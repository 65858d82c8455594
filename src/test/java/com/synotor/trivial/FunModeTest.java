package com.synotor.trivial;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.synotor.trivial.billing.IabHelper;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.InApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fun mode is locked behind the purchase; once bought it plays untimed, with fun-mode points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FunModeTest {

	private Phone phone;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The device plays the raw sounds (each an hour long, so that no loop ends during a test); the
		// test keeps the players that were made
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Billing as a new process has it: statics cleared, then set up as App.onCreate does
		InApp.isInited = false;
		InApp.IN_APP_PRODUCTS = null;
		InApp.IN_APP_SKUS.clear();
		InApp.init();
		phone = new Phone().boot(MainScreenActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		Phone.finishBackground();
		IabHelper.setPaidForTest(null);
		App.Music().stop();
	}

	private String text(String id) {
		return ((TextView) phone.find(id, 1)).getText().toString();
	}

	@Test
	public void unpaidClassicAsksThePriceAndStaysLockedAfterCancelOrNotNow() {
		phone.tap("rl_btn_modo_classico", 1);
		assertEquals("Unlock the fun mode for €1,99?", text("txt_pergunta"));
		phone.tap("btn_acao1", 1);
		assertEquals("The purchase was cancelled.", text("txt_pergunta"));
		phone.tap("btn_acao1", 1);
		phone.settle(200);
		assertEquals(View.VISIBLE, phone.find("btn_desbloquear", 1).getVisibility());
		assertEquals("nao", App.DB().getValue("IsPremium"));

		// Still locked: the price again, not a game
		phone.tap("rl_btn_modo_classico", 1);
		assertEquals("Unlock the fun mode for €1,99?", text("txt_pergunta"));
		phone.tap("btn_acao2", 1);
		phone.settle(200);
		assertTrue(phone.top() instanceof MainScreenActivity);
		assertEquals(View.VISIBLE, phone.find("btn_desbloquear", 1).getVisibility());
		assertEquals("desafio", App.DB().getValue("ModoJogoSelecionado"));
	}

	@Test
	public void paidPurchaseUnlocksAndTheFunGameIsUntimedWithFunPoints() {
		IabHelper.setPaidForTest(App.getMyString(R.string.in_app_modo_jogo_fun));
		phone.tap("rl_btn_modo_classico", 1);
		phone.tap("btn_acao1", 1);
		phone.settle(200);
		assertEquals("sim", App.DB().getValue("IsPremium"));
		assertEquals(View.GONE, phone.top().findViewById(R.id.btn_desbloquear).getVisibility());

		phone.tap("rl_btn_modo_classico", 1);
		phone.tap("btn_categoriaGeografia", 1);
		phone.settle(0);
		assertTrue(phone.top() instanceof QuestionActivity);
		assertEquals("fun", App.DB().getValue("ModoJogoSelecionado"));
		assertEquals(View.GONE, phone.top().findViewById(R.id.pb_timer).getVisibility());
		assertFalse(App.Music().isPlayingTT);

		// Long past the 20 s of a timed game it still takes the answer: the streak's maximum less 100
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
		for (int b = 1; b <= 4; b++) {
			if (text("btn_resposta" + b).equals(GameManager.getCurrentQuestion().AnswerCorrect)) {
				phone.tap("btn_resposta" + b, 1);
			}
		}
		assertEquals(Arrays.asList("100"), GameManager.QuestionScore);
		assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.som_resposta_correta));
	}
}
