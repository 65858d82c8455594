/*
 * Shows the player's stored statistics for one category or for all categories combined, and lets
 * the player switch category through a popup. onCreate wires the category row's click and calls
 * setStats. setStats loads every stat key once through getBundle into a cached Bundle, restores
 * the last chosen category from the database, colours the views for that category, marks the level
 * and fills the text views. A choice in the popup comes back through onOptionChoosen, which saves
 * it and reruns setStats against the same cached Bundle, with _popup and _currentCategory shared
 * across these paths.
 */
package com.synotor.trivial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.WMQuickActionView;
import com.synotor.trivial.views.popup.PopUpCategoryView;

import java.util.ArrayList;

public class StatsActivity extends SuperActivity implements View.OnClickListener, IPopUpDelegate {

    private PopUpCategoryView _popup;
    /**
     * Placeholder until the first getBundle call replaces it with the stored category; onResume
     * and onOptionChoosen read it only after onCreate has run setStats.
     */
    private int _currentCategory = -10;
    /**
     * Filled once per activity instance and never cleared, so a category change redraws from the
     * values loaded at creation.
     */
    private Bundle _valuesBundle = null;
    /**
     * Compared by string in setStats against Stats.getCurrentLevel, so these texts must match that
     * result exactly; the medium text is only a start value that the default case overwrites.
     */
    private static final String LEVEL_LOWEST = "0";
    private static final String LEVEL_MEDIUM = "15";
    private static final String LEVEL_HIGHEST = "30";

    // -----------------------------------------------------------
    // * CREATION *
    // -----------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must precede setStats because setStats looks views up by id, and setStats
        // is also what sets _currentCategory before onResume uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estatisticas);
        setListeners();
        setStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so _currentCategory already holds the stored category here rather
        // than the -10 placeholder.
        WMQuickActionView.showQuickActionForView(this, findViewById(R.id.ll_categoriaAtual), _currentCategory, "category_quick_action_view", R.layout.quickaction_category_item, R.string.choose_category);
    }

    @Override
    public void onDestroy() {
        // The popup is dismissed before the activity goes away; an exception is only printed so
        // that super.onDestroy still runs.
        if (_popup != null && _popup.isShowing()) {
            try {
                _popup.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _popup = null;

        super.onDestroy();
    }

    private void setListeners() {
        // The image button is made non-clickable so it does not take taps itself; the click is
        // handled by ll_categoriaAtual.
        findViewById(R.id.btn_categoriaAtual).setClickable(false);
        findViewById(R.id.ll_categoriaAtual).setOnClickListener(this);
    }

    // -----------------------------------------------------------
    // * GENERAL *
    // -----------------------------------------------------------
    private void setCategoryColors() {
        // Background, icon and title all come from GameManager for the current category, so
        // _currentCategory must be set before this runs.
        int bgId = GameManager.getBackgroundForCategory(_currentCategory);
        int iconId = GameManager.getImageForCategory(_currentCategory);
        String categoryTitle = GameManager.getTitleForCategory(_currentCategory);
        ImageButton categoryView = (ImageButton) findViewById(R.id.btn_categoriaAtual);

        categoryView.setBackgroundResource(bgId);
        categoryView.setImageResource(iconId);
        ((TextView) findViewById(R.id.txt_tituloCategoria)).setText(categoryTitle);
    }

    private Bundle getBundle() {
        if (_valuesBundle == null) {
            // One key for the saved category plus ten keys per entry of Stats.CATEGORIES, each a
            // prefix followed by the category; with 3 categories that is 31 keys.
            ArrayList<String> fields = new ArrayList<String>();

            fields.add("EstatisticasCategoriaSelecionada");

            for (int i = 0; i < Stats.CATEGORIES.length; i++) {
                fields.add("TotalPontos" + Stats.CATEGORIES[i]);
                fields.add("RecordPontosJogo" + Stats.CATEGORIES[i]);
                fields.add("RecordPontosPergunta" + Stats.CATEGORIES[i]);
                fields.add("TotalPerguntas" + Stats.CATEGORIES[i]);
                fields.add("TotalPerguntasCerto" + Stats.CATEGORIES[i]);
                fields.add("MelhorSerie" + Stats.CATEGORIES[i]);
                fields.add("TotalJogos" + Stats.CATEGORIES[i]);
                fields.add("TotalMultiplayerWins" + Stats.CATEGORIES[i]);
                fields.add("TotalMultiplayerLosses" + Stats.CATEGORIES[i]);
                fields.add("TotalMultiplayerDraws" + Stats.CATEGORIES[i]);
            }

            // All keys are fetched in a single database call and cached.
            _valuesBundle = App.DB().getValues(fields.toArray(new String[fields.size()]));

            String cat = _valuesBundle.getString("EstatisticasCategoriaSelecionada");
            // With no saved value the category falls back to "-2" and is written back, so later
            // launches read the same choice.
            if (Utils.isEmptyDB(cat)) {
                // default to all categories
                cat = "-2";
                App.DB().insertValue(cat, "EstatisticasCategoriaSelecionada");
            }
            // Integer.parseInt throws NumberFormatException if the stored text is not a whole
            // number.
            _currentCategory = Integer.parseInt(cat);
        }

        return _valuesBundle;
    }

    private void setStats() {
        // Called first because getBundle sets _currentCategory on its first call, which everything
        // below depends on.
        Bundle bundle = getBundle();
        String currentLevel, pointsTotal, pointsPerGame, pointsPerQuestion, questionsTotal, questionsTotalRight, bestSerie, gamesTotal, multiplayerWins, multiplayerDraws, multiplayerLosses;

        setCategoryColors();

        int bgId = GameManager.getBackgroundForCategory(_currentCategory);
        TextView txt_levelLowest = (TextView) findViewById(R.id.txt_nivel1);
        TextView txt_levelMedium = (TextView) findViewById(R.id.txt_nivelAtual);
        TextView txt_levelHighest = (TextView) findViewById(R.id.txt_nivelUltimo);
        txt_levelLowest.setBackgroundResource(bgId);
        txt_levelMedium.setBackgroundResource(bgId);
        txt_levelHighest.setBackgroundResource(bgId);

        findViewById(R.id.rl_bg_perguntas).setBackgroundResource(bgId);
        findViewById(R.id.rl_bg_total_duels).setBackgroundResource(bgId);
        findViewById(R.id.rl_bg_total_perguntas).setBackgroundResource(bgId);

        txt_levelLowest.setText(LEVEL_LOWEST);
        txt_levelMedium.setText(LEVEL_MEDIUM);
        txt_levelHighest.setText(LEVEL_HIGHEST);

        txt_levelLowest.setAlpha(Constants.STATS_ALPHA_FOR_LEVEL_BACKGROUND);
        txt_levelMedium.setAlpha(Constants.STATS_ALPHA_FOR_LEVEL_BACKGROUND);
        txt_levelHighest.setAlpha(Constants.STATS_ALPHA_FOR_LEVEL_BACKGROUND);

        //Setting the right level
        currentLevel = Stats.getCurrentLevel(_currentCategory);
        View selectedView;
        // "0" highlights the lowest marker and "30" the highest; any other level goes to the
        // middle marker, which then shows that level, so a level "22" makes the middle text read
        // 22.
        switch (currentLevel) {
            case (LEVEL_LOWEST):
                selectedView = txt_levelLowest;
                break;
            case (LEVEL_HIGHEST):
                selectedView = txt_levelHighest;
                break;
            default:
                selectedView = txt_levelMedium;
                txt_levelMedium.setText(currentLevel);
                break;
        }
        // All three markers were reset to the unselected alpha above, so a highlight left from the
        // previous category does not remain when setStats reruns.
        selectedView.setAlpha(Constants.STATS_ALPHA_FOR_LEVEL_BACKGROUND_SELECTED);

        //Setting all the stats
        if (_currentCategory == Stats.CATEGORY_AGGREGATED) {
            // Counters are summed across categories, while records take the largest value; best
            // series of 4 and 7 give 7, not 11.
            int pointsTotalInt = 0, pointsPerGameInt = 0, pointsPerQuestionInt = 0, questionsTotalInt = 0, questionsTotalRightInt = 0, bestSerieIn = 0, gamesTotalInt = 0, multiplayerWinsInt = 0, multiplayerDrawsInt = 0, multiplayerLossesInt = 0, temp;
            for (int i = 0; i < Stats.CATEGORIES.length; i++) {
                // Bundle.getString returns null for a key absent from the bundle, and each value
                // passes through Stats.setToZero before conversion.
                pointsTotalInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalPontos" + Stats.CATEGORIES[i])));
                questionsTotalInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalPerguntas" + Stats.CATEGORIES[i])));
                questionsTotalRightInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalPerguntasCerto" + Stats.CATEGORIES[i])));
                gamesTotalInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalJogos" + Stats.CATEGORIES[i])));
                multiplayerWinsInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalMultiplayerWins" + Stats.CATEGORIES[i])));
                multiplayerDrawsInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalMultiplayerDraws" + Stats.CATEGORIES[i])));
                multiplayerLossesInt += Stats.castToInt(Stats.setToZero(bundle.getString("TotalMultiplayerLosses" + Stats.CATEGORIES[i])));

                temp = Stats.castToInt(Stats.setToZero(bundle.getString("RecordPontosJogo" + Stats.CATEGORIES[i])));
                if (temp > pointsPerGameInt) {
                    pointsPerGameInt = temp;
                }

                temp = Stats.castToInt(Stats.setToZero(bundle.getString("RecordPontosPergunta" + Stats.CATEGORIES[i])));
                if (temp > pointsPerQuestionInt) {
                    pointsPerQuestionInt = temp;
                }

                temp = Stats.castToInt(Stats.setToZero(bundle.getString("MelhorSerie" + Stats.CATEGORIES[i])));
                if (temp > bestSerieIn) {
                    bestSerieIn = temp;
                }
            }

            pointsTotal = "" + pointsTotalInt;
            pointsPerGame = "" + pointsPerGameInt;
            pointsPerQuestion = "" + pointsPerQuestionInt;
            questionsTotal = "" + questionsTotalInt;
            questionsTotalRight = "" + questionsTotalRightInt;
            bestSerie = "" + bestSerieIn;
            gamesTotal = "" + gamesTotalInt;
            multiplayerWins = "" + multiplayerWinsInt;
            multiplayerDraws = "" + multiplayerDrawsInt;
            multiplayerLosses = "" + multiplayerLossesInt;

        } else {
            // The key uses the decimal text of _currentCategory, so it finds a value only when
            // that category's Stats.CATEGORIES entry concatenates to the same text in getBundle.
            pointsTotal = Stats.setToZero(bundle.getString("TotalPontos" + _currentCategory));
            pointsPerGame = Stats.setToZero(bundle.getString("RecordPontosJogo" + _currentCategory));
            pointsPerQuestion = Stats.setToZero(bundle.getString("RecordPontosPergunta" + _currentCategory));
            questionsTotal = Stats.setToZero(bundle.getString("TotalPerguntas" + _currentCategory));
            questionsTotalRight = Stats.setToZero(bundle.getString("TotalPerguntasCerto" + _currentCategory));
            bestSerie = Stats.setToZero(bundle.getString("MelhorSerie" + _currentCategory));
            gamesTotal = Stats.setToZero(bundle.getString("TotalJogos" + _currentCategory));
            multiplayerWins = Stats.setToZero(bundle.getString("TotalMultiplayerWins" + _currentCategory));
            multiplayerDraws = Stats.setToZero(bundle.getString("TotalMultiplayerDraws" + _currentCategory));
            multiplayerLosses = Stats.setToZero(bundle.getString("TotalMultiplayerLosses" + _currentCategory));
        }

        //Formatting all values
        pointsTotal = Utils.formatPoints(pointsTotal);
        pointsPerGame = Utils.formatPoints(pointsPerGame);
        pointsPerQuestion = Utils.formatPoints(pointsPerQuestion);
        bestSerie = Utils.formatNumber(bestSerie);
        gamesTotal = Utils.formatNumber(gamesTotal);

        // Wrong answers are total minus right, parsed before formatNumber replaces the raw
        // strings; 40 total and 31 right give 9.
        String questionsTotalWrong = Utils.formatNumber("" + (Integer.parseInt(questionsTotal) - Integer.parseInt(questionsTotalRight)));
        questionsTotal = Utils.formatNumber(questionsTotal);
        questionsTotalRight = Utils.formatNumber(questionsTotalRight);

        // Duels are wins plus draws plus losses, again parsed from raw strings before formatting;
        // 5, 2 and 3 give 10.
        String multiplayerTotal = Utils.formatNumber("" + (Integer.parseInt(multiplayerWins) + Integer.parseInt(multiplayerDraws) + Integer.parseInt(multiplayerLosses)));
        multiplayerWins = Utils.formatNumber(multiplayerWins);
        multiplayerDraws = Utils.formatNumber(multiplayerDraws);
        multiplayerLosses = Utils.formatNumber(multiplayerLosses);

        //Displaying all values
        ((TextView) findViewById(R.id.txt_totalPontos)).setText(pointsTotal);
        ((TextView) findViewById(R.id.txt_pontosPorJogo)).setText(pointsPerGame);
        ((TextView) findViewById(R.id.txt_pontosPorPergunta)).setText(pointsPerQuestion);

        ((TextView) findViewById(R.id.txt_total_duels_value)).setText(multiplayerTotal);
        ((TextView) findViewById(R.id.txt_wins_value)).setText(multiplayerWins);
        ((TextView) findViewById(R.id.txt_defeats_label)).setText(multiplayerLosses);
        ((TextView) findViewById(R.id.txt_draws_value)).setText(multiplayerDraws);

        ((TextView) findViewById(R.id.txt_totalPerguntas)).setText(questionsTotal);
        ((TextView) findViewById(R.id.txt_perguntasCorretas)).setText(questionsTotalRight);
        ((TextView) findViewById(R.id.txt_perguntasIncorretas)).setText(questionsTotalWrong);

        ((TextView) findViewById(R.id.txt_melhorSerie)).setText(bestSerie);

        ((TextView) findViewById(R.id.txt_totalJogosJogados)).setText(gamesTotal);
    }

    // -----------------------------------------------------------
    // * SELECT CATEGORY *
    // -----------------------------------------------------------
    private void doButtonSelectCategory() {
        // Any popup already showing is closed first, so only one category popup is open at a time.
        if (_popup != null && _popup.isShowing()) {
            try {
                _popup.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The popup reports back through this activity's IPopUpDelegate methods.
        _popup = new PopUpCategoryView(this, true);
        _popup.show();
    }

    // -----------------------------------------------------------
    // * DELEGATES *
    // -----------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Only the category row has a listener; other ids fall through the switch and do nothing.
        if (v != null) {
            switch (v.getId()) {
                case (R.id.ll_categoriaAtual):
                    doButtonSelectCategory();
                    break;
            }
        }
    }

    @Override
    public void onCloseButton() {
        // The popup closed itself, so only the reference is dropped.
        _popup = null;
    }

    @Override
    public Activity getActivity() {
        // The activity itself serves as the popup's activity and context.
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onOptionChoosen(String option, String field) {
        // Only the category field is handled; any other field leaves the popup and the stats as
        // they are.
        if (field.equals("popup_category")) {
            Integer selectedCategory = Integer.parseInt(option);
            // The Integer is unboxed for this comparison, so picking the category already shown
            // skips the save and redraw and just closes the popup.
            if (_currentCategory != selectedCategory) {
                _currentCategory = selectedCategory;
                // Saved under the same key getBundle reads, so the choice is restored next time
                // the screen opens.
                App.DB().insertValue("" + _currentCategory, "EstatisticasCategoriaSelecionada");
                // Redraws from the cached Bundle; only the category-dependent parts change.
                setStats();
            }
            if (_popup != null) {
                try {
                    _popup.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            _popup = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch hides the quick action view before it is dispatched.
        WMQuickActionView.hideQuickAction();
        // With more than one pointer the event is reported as handled without reaching any view,
        // so multi-finger touches are ignored; single-pointer events are dispatched normally.
        return event.getPointerCount() > 1 || super.dispatchTouchEvent(event);
    }
}
