/*
 * Checks the statistics screen against stats written straight into the local database before each
 * test, for art (4), history (3) and the all-categories slot (-1). One test opens the screen for
 * the first time, when a category hint lies over the combined view. It then picks art and checks
 * every figure and the level marks, and checks that the choice survives leaving the screen while
 * the hint does not return. The other test checks the combined view, where counts and totals are
 * summed over the stored slots and each record takes the highest slot.
 */
package com.synotor.trivial;

import android.widget.TextView;

import com.synotor.trivial.classes.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The stats screen, combined and per category, with the category pop-up and the first-time hint. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StatsTest {

	/** The background work that the test started ends with it. */
	@After
	public void finishBackground() throws Exception {
		Phone.finishBackground();
	}

	/**
	 * Booted afresh in setUp before each test, so no screen state carries over between tests.
	 */
	private Phone phone;

	@Before
	public void setUp() {
		phone = new Phone().boot(MainScreenActivity.class);
		// A player's stored stats: art (4), history (3) and the all-categories game (-1)
		String[] keys = {"TotalPontos", "RecordPontosJogo", "RecordPontosPergunta", "TotalPerguntas", "TotalPerguntasCerto",
				"MelhorSerie", "TotalJogos", "TotalMultiplayerWins", "TotalMultiplayerDraws", "TotalMultiplayerLosses"};
		// Each row starts with the category suffix, followed by one value per key in the order of
		// keys, so row[i + 1] belongs to keys[i]; for art this gives TotalPontos4 = 2500,
		// RecordPontosJogo4 = 900 and so on.
		String[][] values = {
				{"4", "2500", "900", "300", "30", "21", "6", "3", "2", "1", "1"},
				{"3", "1200", "1100", "250", "20", "12", "4", "2", "0", "3", "2"},
				{"-1", "300", "300", "200", "10", "5", "2", "1", "1", "0", "4"}};
		for (String[] category : values) {
			for (int i = 0; i < keys.length; i++) {
				// The value comes first and the full key (name plus category suffix) second;
				// swapped, the numbers would be stored under the wrong names.
				App.DB().insertValue(category[i + 1], keys[i] + category[0]);
			}
		}
	}

	/**
	 * Reads the shown text of the view with that id name; the cast fails the test if the view is
	 * not a TextView.
	 */
	private String text(String id) {
		return ((TextView) phone.find(id, 1)).getText().toString();
	}

	@Test
	public void statsShowTheChosenCategoryAndTheHintOnlyTheFirstTime() throws Exception {
		phone.tap("btn_estatisticas", 1);
		phone.settle(500);
		// The first visit shows the hint over the combined stats; back closes only the hint, since
		// the next taps are still made on the stats screen.
		assertEquals("Choose a category", text("title"));
		assertEquals("Combined", text("txt_tituloCategoria"));
		phone.back();

		phone.tap("ll_categoriaAtual", 1);
		phone.tap("btn_categoriaArteLiteratura", 1);
		phone.settle(100);
		assertEquals("Art & Literature", text("txt_tituloCategoria"));
		assertEquals("2.500", text("txt_totalPontos"));
		assertEquals("900", text("txt_pontosPorJogo"));
		assertEquals("300", text("txt_pontosPorPergunta"));
		assertEquals("30", text("txt_totalPerguntas"));
		assertEquals("21", text("txt_perguntasCorretas"));
		// Wrong answers are derived: 30 asked minus 21 right gives 9; the duel total below is 2 +
		// 1 + 1 = 4.
		assertEquals("9", text("txt_perguntasIncorretas"));
		assertEquals("6", text("txt_melhorSerie"));
		assertEquals("3", text("txt_totalJogosJogados"));
		assertEquals("2", text("txt_wins_value"));
		assertEquals("1", text("txt_draws_value"));
		assertEquals("1", text("txt_defeats_label"));
		assertEquals("4", text("txt_total_duels_value"));
		// 2500 points are level 2: the middle mark shows it, lit; the end marks are dimmed
		assertEquals("2", text("txt_nivelAtual"));
		assertEquals(1f, phone.find("txt_nivelAtual", 1).getAlpha(), 0);
		assertEquals(0.3f, phone.find("txt_nivel1", 1).getAlpha(), 0);

		// The choice is kept and the hint is not shown again
		phone.back();
		phone.settle(100);
		phone.tap("btn_estatisticas", 1);
		phone.settle(500);
		assertTrue(phone.top() instanceof StatsActivity);
		assertEquals("Art & Literature", text("txt_tituloCategoria"));
		// find throws IllegalArgumentException when no view has the id, so reaching fail means the
		// hint came up again.
		try {
			phone.find("title", 1);
			fail("the hint shows only the first time");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void combinedStatsSumTheCategoriesAndKeepTheBestRecords() {
		phone.tap("btn_estatisticas", 1);
		phone.settle(100);
		// Totals add over art, history and the -1 slot: 2500 + 1200 + 300 = 4000 points, 30 + 20 +
		// 10 = 60 questions, 21 + 12 + 5 = 38 right and so 22 wrong.
		assertEquals("4.000", text("txt_totalPontos"));
		// Records take the highest slot: best game max(900, 1100, 300) = 1100, best question
		// max(300, 250, 200) = 300, best streak max(6, 4, 2) = 6.
		assertEquals("1.100", text("txt_pontosPorJogo"));
		assertEquals("300", text("txt_pontosPorPergunta"));
		assertEquals("60", text("txt_totalPerguntas"));
		assertEquals("38", text("txt_perguntasCorretas"));
		assertEquals("22", text("txt_perguntasIncorretas"));
		assertEquals("6", text("txt_melhorSerie"));
		// Games add up to 3 + 2 + 1 = 6, and duels do too: wins 2 + 0 + 1 = 3, draws 1 + 3 + 0 =
		// 4, losses 1 + 2 + 4 = 7, so 14 in all.
		assertEquals("6", text("txt_totalJogosJogados"));
		assertEquals("3", text("txt_wins_value"));
		assertEquals("4", text("txt_draws_value"));
		assertEquals("7", text("txt_defeats_label"));
		assertEquals("14", text("txt_total_duels_value"));
		// 4000 points give level 3, one above art's 2500 at level 2.
		assertEquals("3", text("txt_nivelAtual"));
	}
}
