package com.synotor.trivial.utils;

import android.os.Bundle;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.task.SyncUserTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to calculate the stats displayed in the user's profile screen.
 * It uses the fields found in the database.
 */
public class Stats {
    /**
     * Category ids are appended to stored field names, so the points total for CATEGORY_ALL is
     * read from "TotalPontos-1". CATEGORY_AGGREGATED is not in CATEGORIES and is never used as a
     * suffix; passing it makes calculateValue combine the fields of every entry in CATEGORIES.
     */
    public static final int CATEGORY_AGGREGATED = -2;
    public static final int CATEGORY_ALL = -1;
    public static final int CATEGORY_GEOGRAPHY = 1;
    public static final int CATEGORY_ENTERTAINMENT = 2;
    public static final int CATEGORY_HISTORY = 3;
    public static final int CATEGORY_ART_AND_LITERATURE = 4;
    public static final int CATEGORY_SCIENTE_AND_NATURE = 5;
    public static final int CATEGORY_SPORTS_AND_LEISURE = 6;

    /**
     * Categories used when aggregating stats
     */
    public static final int[] CATEGORIES = new int[]{
            CATEGORY_ART_AND_LITERATURE,
            CATEGORY_SCIENTE_AND_NATURE,
            CATEGORY_SPORTS_AND_LEISURE,
            CATEGORY_ENTERTAINMENT,
            CATEGORY_GEOGRAPHY,
            CATEGORY_HISTORY,
            CATEGORY_ALL
    };

    /**
     * Forbid external access
     */
    private Stats() {
    }

    /**
     * Get the current user level based on all categories
     *
     * @return The level
     */
    public static String getCurrentLevel() {
        return getCurrentLevel(CATEGORY_AGGREGATED);
    }

    /**
     * Get the current user level based on a given category
     *
     * @param idCategory The category to use in order to calculate the current level (CATEGORY_AGGREGATED = all categories)
     * @return The level
     */
    public static String getCurrentLevel(int idCategory) {
        String sPoints = getPointTotal(idCategory);
        long points = Long.parseLong(sPoints);
        String level;

        // Each bound is the exclusive upper limit of its level: 999 points is level 0, 1000 is
        // level 1, and 6500 is level 4. Anything from 500000000 up is level 30.
        if (points < 1000)
            level = "0";
        else if (points < 2000)
            level = "1";
        else if (points < 4000)
            level = "2";
        else if (points < 6500)
            level = "3";
        else if (points < 10000)
            level = "4";
        else if (points < 14000)
            level = "5";
        else if (points < 20000)
            level = "6";
        else if (points < 30000)
            level = "7";
        else if (points < 45000)
            level = "8";
        else if (points < 70000)
            level = "9";
        else if (points < 120000)
            level = "10";
        else if (points < 200000)
            level = "11";
        else if (points < 350000)
            level = "12";
        else if (points < 600000)
            level = "13";
        else if (points < 1000000)
            level = "14";
        else if (points < 1600000)
            level = "15";
        else if (points < 2500000)
            level = "16";
        else if (points < 4000000)
            level = "17";
        else if (points < 6000000)
            level = "18";
        else if (points < 9000000)
            level = "19";
        else if (points < 13000000)
            level = "20";
        else if (points < 19000000)
            level = "21";
        else if (points < 28000000)
            level = "22";
        else if (points < 42000000)
            level = "23";
        else if (points < 65000000)
            level = "24";
        else if (points < 100000000)
            level = "25";
        else if (points < 150000000)
            level = "26";
        else if (points < 220000000)
            level = "27";
        else if (points < 330000000)
            level = "28";
        else if (points < 500000000)
            level = "29";
        else
            level = "30";

        return level;
    }

    /**
     * Get the point total based on all categories
     *
     * @return The point total
     */
    public static String getPointTotal() {
        return getPointTotal(CATEGORY_AGGREGATED);
    }

    /**
     * Get the point total based on a given category
     *
     * @param idCategory The category to use in order to calculate the point total (CATEGORY_AGGREGATED = all categories)
     * @return The point total
     */
    public static String getPointTotal(int idCategory) {
        return calculateValue(idCategory, "TotalPontos", true);
    }

    /**
     * Get the point total based on a given category, from the Online field
     *
     * @param idCategory The category to use in order to calculate the point total (CATEGORY_AGGREGATED = all categories)
     * @return The point total
     */
    public static String getPointTotalTemp(int idCategory) {
        // Online fields are the ones resetOnlineStats sets back to 0. The plain fields keep
        // accumulating, since checkRecords adds the same amounts to both.
        return calculateValue(idCategory, "TotalPontosOnline", true);
    }

    /**
     * Get the best game record based on all categories
     *
     * @return The best game score
     */
    public static String getGamePointRecord() {
        return getGamePointRecord(CATEGORY_AGGREGATED);
    }

    /**
     * Get the best game record based on a given category
     *
     * @param idCategory The category to use in order to get the best game record (CATEGORY_AGGREGATED = all categories)
     * @return The best game score
     */
    public static String getGamePointRecord(int idCategory) {
        // Records take the highest value across categories rather than the sum.
        String value = calculateValue(idCategory, "RecordPontosJogo", false);
        // 4310 is the sum of calculateMaximumScore(0) to calculateMaximumScore(9). That is the
        // most ten right answers can earn when the streak starts at 0 and no time is deducted. A
        // stored record above it drops to the maximum minus 10 instead of wrapping.
        return "" + checkMaxValue(value, 4310, true, true);
    }

    /**
     * Get the best question score based on all categories
     *
     * @return The best question score
     */
    public static String getQuestionPointRecord() {
        return getQuestionPointRecord(CATEGORY_AGGREGATED);
    }

    /**
     * Get the best question score based on a given category
     *
     * @param idCategory The category to use in order to get the best question record (CATEGORY_AGGREGATED = all categories)
     * @return The best question score
     */
    public static String getQuestionPointRecord(int idCategory) {
        String value = calculateValue(idCategory, "RecordPontosPergunta", false);
        // 830 is calculateMaximumScore(9): 200 + 7 * 9 * 10. Values above it wrap, so 1245 is
        // shown as 415.
        return "" + checkMaxValue(value, 830, true);
    }

    /**
     * Get the best right questions serie based on all categories
     *
     * @return The best serie
     */
    public static String getBestSerie() {
        return getBestSerie(CATEGORY_AGGREGATED);
    }

    /**
     * Get the best right questions serie based on a given category
     *
     * @param idCategory The category to use in order to get the best serie (CATEGORY_AGGREGATED = all categories)
     * @return The best right questions serie score
     */
    public static String getBestSerie(int idCategory) {
        String value = calculateValue(idCategory, "MelhorSerie", false);
        // Exactly 10 is kept. A larger streak wraps, so 15 reads as 5.
        return "" + checkMaxValue(value, 10, true);
    }

    /**
     * Get the points for the current game
     *
     * @return The current game score
     */
    public static String getCurrentGamePoints() {
        String value = setToZero(App.DB().getValue("PontosJogoAtual"));
        // Unlike getGamePointRecord, an out-of-range value here wraps instead of stepping down.
        return "" + checkMaxValue(value, 4310, true);
    }

    /**
     * Get the points for the current question
     *
     * @return The current question score
     */
    public static String getLastQuestionPoints() {
        String value = setToZero(App.DB().getValue("PontosUltimaPergunta"));
        return "" + checkMaxValue(value, 830, true);
    }

    /**
     * Get the best score for a question in the current game
     *
     * @return The current question record
     */
    public static String getQuestionPointsRecordTemp() {
        String value = setToZero(App.DB().getValue("RecordPontosPerguntaTemp"));
        return "" + checkMaxValue(value, 830, true);
    }

    /**
     * Get the best question right serie in the current game
     *
     * @return The current serie record
     */
    public static String getBestSerieTemp() {
        String value = setToZero(App.DB().getValue("MelhorSerieTemp"));
        return "" + checkMaxValue(value, 10, true);
    }

    /**
     * Get the total questions value, based on all categories
     *
     * @return The questions total
     */
    public static String getQuestionsTotal() {
        return getQuestionsTotal(CATEGORY_AGGREGATED);
    }

    /**
     * Get the total questions value, based on a given category
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The questions total
     */
    public static String getQuestionsTotal(int idCategory) {
        return calculateValue(idCategory, "TotalPerguntas", true);
    }

    /**
     * Get the total questions value, based on a given category, from the Online field
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The questions total
     */
    public static String getQuestionsTotalTemp(int idCategory) {
        return calculateValue(idCategory, "TotalPerguntasOnline", true);
    }

    /**
     * Get the total games, based on all categories
     *
     * @return The games total
     */
    public static String getGameTotal() {
        return getGameTotal(CATEGORY_AGGREGATED);
    }

    /**
     * Get the total games, based on a given category
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The games total
     */
    public static String getGameTotal(int idCategory) {
        return calculateValue(idCategory, "TotalJogos", true);
    }

    /**
     * Get the total games, based on a given category, from the Online field
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The games total
     */
    public static String getGameTotalTemp(int idCategory) {
        return calculateValue(idCategory, "TotalJogosOnline", true);
    }

    /**
     * Get the total right answers, based on all categories
     *
     * @return The right answers total
     */
    public static String getRightAnswersTotal() {
        return getRightAnswersTotal(CATEGORY_AGGREGATED);
    }

    /**
     * Get the total right answers, based on a given category
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The right answers total
     */
    public static String getRightAnswersTotal(int idCategory) {
        return calculateValue(idCategory, "TotalPerguntasCerto", true);
    }

    /**
     * Get the total right answers, based on a given category, from the Online field
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The right answers total
     */
    public static String getRightAnswersTotalTemp(int idCategory) {
        return calculateValue(idCategory, "TotalPerguntasCertoOnline", true);
    }

    /**
     * Get the total wrong answers, based on all categories
     *
     * @return The wrong answers total
     */
    public static String getWrongAnswersTotal() {
        return getWrongAnswersTotal(CATEGORY_AGGREGATED);
    }

    /**
     * Get the total wrong answers, based on a given category
     *
     * @param idCategory The category (CATEGORY_AGGREGATED = all categories)
     * @return The wrong answers total
     */
    public static String getWrongAnswersTotal(int idCategory) {
        // Wrong answers are not stored but derived as total questions minus right answers. For
        // CATEGORY_AGGREGATED each side is first summed over all categories; for example, 40
        // questions and 27 right give 13.
        String total = calculateValue(idCategory, "TotalPerguntas", true);
        String correct = calculateValue(idCategory, "TotalPerguntasCerto", true);

        return "" + (castToInt(total) - castToInt(correct));
    }

    /**
     * Increment a non-specific field. It does not check for last column.
     *
     * @param add   The value to be added
     * @param field The field
     */
    public static void incrementField(int add, String field) {
        // Get the current value
        String currentValue = setToZero(App.DB().getValue(field));
        // An empty field counts as 0. A negative add lowers the value, and the result is stored as
        // decimal text.
        long finalValue = Long.parseLong(currentValue) + add;

        App.DB().insertValue("" + finalValue, field);
    }

    /**
     * Increments a non-specific field, but doesn't update database
     *
     * @param add          The value to be added
     * @param currentValue The starting value
     * @return The final value
     */
    public static String incrementFieldNoDB(int add, String currentValue) {
        // Get the current value
        currentValue = setToZero(currentValue);
        // Same arithmetic as incrementField, but the text is returned so callers can batch several
        // fields into one insertValues call, as checkRecords does.
        long finalValue = Long.parseLong(currentValue) + add;

        return "" + finalValue;
    }

    /**
     * Calculate the current question score.
     * In fun mode the time is ignored and the maximum deduction is lower.
     *
     * @param time The time that the user took to answer
     * @return The points for the question
     */
    public static String calculateScore(float time) {
        Bundle bundle = App.DB().getValues(new String[]{
                "SerieAtual",
                "ModoJogoSelecionado",
                "RecordPontosPerguntaTemp",
                "PontosUltimaPergunta",
                "PontosJogoAtual",
                "TotalPerguntasCertasTemp",
                "MelhorSerieTemp"
        });
        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        String serie = bundle.getString("SerieAtual");
        serie = setToZero(serie);
        int nSerie = castToInt(serie);
        // The streak is bounded to 10 before scoring (larger values wrap), so
        // calculateMaximumScore gets at most 10.
        nSerie = checkMaxIntValue(nSerie, 10);
        float maxPoints = Constants.MAXIMUM_SCORE_BY_QUESTION;

        // A missing mode reads as "", so only the exact text "fun" switches mode. Fun mode fixes
        // time at 20000, so the deduction is always the full 100 and answer speed makes no
        // difference.
        if (bundle.getString("ModoJogoSelecionado", "").equals("fun")) {
            time = Constants.MAXIMUM_TIME_TO_ANSWER;
            maxPoints = 100;
        }

        // The score is the streak's maximum minus a deduction that grows linearly with time and
        // reaches maxPoints at 20000. For example, streak 2 (242) in normal mode at time 5000
        // gives 242 - 200 * 5000 / 20000 = 192. Times above 20000 push the result lower, below 0
        // if large enough.
        float p1 = calculateMaximumScore(nSerie) - ((maxPoints * time) / Constants.MAXIMUM_TIME_TO_ANSWER);
        // Math.round rounds halves up, so 191.5 becomes 192.
        int nPoints = Math.round(p1);
        // Scores above 830 wrap, following checkMaxValue.
        nPoints = checkMaxIntValue(nPoints, 830);

        String bestScore = bundle.getString("RecordPontosPerguntaTemp");
        bestScore = setToZero(bestScore);
        int mPoints = castToInt(bestScore);
        mPoints = checkMaxIntValue(mPoints, 830);

        // The per-game question record moves only when strictly beaten; an equal score writes
        // nothing.
        if (nPoints > mPoints) {
            fields.add("RecordPontosPerguntaTemp");
            values.add("" + nPoints);
        }

        fields.add("PontosUltimaPergunta");
        values.add("" + nPoints);

        fields.add("PontosJogoAtual");
        // This question's points are added to the stored running game total without a cap;
        // checkRecords bounds it later.
        values.add("" + (castToInt(setToZero(bundle.getString("PontosJogoAtual"))) + nPoints));

        fields.add("TotalPerguntasCertasTemp");
        values.add("" + (castToInt(setToZero(bundle.getString("TotalPerguntasCertasTemp"))) + 1));

        // Increment the current serie count
        nSerie += 1;
        // SerieAtual is advanced here, so also calling incrementSerie(true) for the same answer
        // would count it twice.
        fields.add("SerieAtual");
        values.add("" + nSerie);

        // fields and values are parallel lists: the same index pairs a field with its value.
        // Everything is written in one call.
        App.DB().insertValues(fields.toArray(new String[fields.size()]), values.toArray(new String[values.size()]));
        return "" + nPoints;
    }

    /**
     * Get the current right answers serie
     *
     * @return The length
     */
    public static String getCurrentSerie() {
        return setToZero(App.DB().getValue("SerieAtual"));
    }

    /**
     * Increment the current game's serie
     *
     * @param isCorrect Indicates if the last answers was correct or not
     */
    public static void incrementSerie(boolean isCorrect) {
        Bundle bundle = App.DB().getValues(new String[]{"SerieAtual", "MelhorSerieTemp"});
        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        String serie = bundle.getString("SerieAtual");
        serie = setToZero(serie);
        int nSerie = castToInt(serie);
        // A stored streak above 10 wraps before use.
        nSerie = checkMaxIntValue(nSerie, 10);

        // In this method MelhorSerieTemp changes only when a streak is broken. The lost streak is
        // saved if it beats the game best, the last question scores 0, and the streak restarts.
        if (isCorrect)
            nSerie += 1;
        else { // Lost serie; set points to 0
            String bestSerie = bundle.getString("MelhorSerieTemp");
            bestSerie = setToZero(bestSerie);
            int mSerie = castToInt(bestSerie);

            if (nSerie > mSerie) {
                fields.add("MelhorSerieTemp");
                values.add("" + nSerie);
            }

            fields.add("PontosUltimaPergunta");
            values.add("0");
            nSerie = 0;
        }

        // A right answer at 10 gives 11, which wraps to 1 here.
        nSerie = checkMaxIntValue(nSerie, 10);

        fields.add("SerieAtual");
        values.add("" + nSerie);

        App.DB().insertValues(fields.toArray(new String[fields.size()]), values.toArray(new String[values.size()]));
    }

    /**
     * Reset questions serie, score for last question and current game score
     */
    public static void resetGameScore() {
        // Clears the per-game counters. Per-category totals and records are left as they are.
        App.DB().insertValues(new String[]{"PontosUltimaPergunta", "PontosJogoAtual", "SerieAtual", "MelhorSerieTemp", "TotalPerguntasCertasTemp"}, new String[]{"0", "0", "0", "0", "0"});
    }

    /**
     * Resets the Online fields
     */
    public static void resetOnlineStats() {
        // There are four Online fields per category, so 7 categories give 28 slots. counter must
        // advance after every slot so none stays null.
        String[] fields = new String[CATEGORIES.length * 4];
        String[] values = new String[fields.length];
        int counter = 0;

        for (int CATEGORY : CATEGORIES) {
            fields[counter] = "TotalPontosOnline" + CATEGORY;
            values[counter] = "0";

            counter++;
            fields[counter] = "TotalJogosOnline" + CATEGORY;
            values[counter] = "0";

            counter++;
            fields[counter] = "TotalPerguntasOnline" + CATEGORY;
            values[counter] = "0";

            counter++;
            fields[counter] = "TotalPerguntasCertoOnline" + CATEGORY;
            values[counter] = "0";

            counter++;
        }

        App.DB().insertValues(fields, values);
    }

    /**
     * Checks if the game points must be recorded on the best scores.
     * This should be called at the end of every game.
     *
     * @return <code>true</code> if this was a new record
     */
    public static boolean checkRecords() {
        boolean ret = false;
        // The selected category text is used directly as the field suffix, so every key below
        // belongs to that one category.
        String idCategory = App.DB().getValue("CategoriaSelecionada");

        Bundle bundle = App.DB().getValues(new String[]{
                "PontosJogoAtual",
                "TotalPontos" + idCategory,
                "TotalPontosOnline" + idCategory,
                "RecordPontosJogo" + idCategory,
                "MelhorSerieTemp",
                "MelhorSerie" + idCategory,
                "RecordPontosPerguntaTemp",
                "RecordPontosPergunta" + idCategory,
                "TotalJogos" + idCategory,
                "TotalPerguntas" + idCategory,
                "TotalJogosOnline" + idCategory,
                "TotalPerguntasOnline" + idCategory,
                "TotalPerguntasCertasTemp",
                "TotalPerguntasCerto" + idCategory,
                "TotalPerguntasCertoOnline" + idCategory,
                "idUtilizador"
        });

        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        /**** TOTAL POINTS ****/
        String points = bundle.getString("PontosJogoAtual");
        points = setToZero(points);
        int nPoints = castToInt(points);
        // Game points above 4310 wrap before being added to the totals and compared with the
        // record.
        nPoints = checkMaxIntValue(nPoints, 4310);

        fields.add("TotalPontos" + idCategory);
        fields.add("TotalPontosOnline" + idCategory);

        // The lasting total and the Online total receive the same amount.
        values.add(incrementFieldNoDB(nPoints, bundle.getString("TotalPontos" + idCategory)));
        values.add(incrementFieldNoDB(nPoints, bundle.getString("TotalPontosOnline" + idCategory)));

        /**** BEST GAME SCORE ****/
        String bestScore = bundle.getString("RecordPontosJogo" + idCategory);
        bestScore = setToZero(bestScore);
        int tempPoints;
        int mPoints = castToInt(bestScore);

        // Keep the stored value to detect whether the bound check changed it
        tempPoints = mPoints;
        mPoints = checkMaxIntValue(mPoints, 4310);

        // The record is written when it is beaten, and also when the stored value was out of
        // bounds, so the bounded value is saved back. ret is true only when the record was beaten.
        if (nPoints > mPoints || tempPoints != mPoints) {
            fields.add("RecordPontosJogo" + idCategory);
            // Stores the larger of the game score and the bounded record.
            values.add("" + (nPoints > mPoints ? nPoints : mPoints));
            ret = (nPoints > mPoints);
        }

        /**** BEST SERIE ****/
        String serie = bundle.getString("MelhorSerieTemp");
        serie = setToZero(serie);

        int nSerie = castToInt(serie);
        nSerie = checkMaxIntValue(nSerie, 10);

        String bestSerie = bundle.getString("MelhorSerie" + idCategory);
        bestSerie = setToZero(bestSerie);
        int mSerie;
        mSerie = castToInt(bestSerie);
        tempPoints = mSerie;
        mSerie = checkMaxIntValue(mSerie, 10);

        // Same rule for the best streak, but this never sets ret.
        if (nSerie > mSerie || tempPoints != mSerie) {
            fields.add("MelhorSerie" + idCategory);
            values.add("" + (nSerie > mSerie ? nSerie : mSerie));
        }

        /**** BEST QUESTION SCORE ****/
        String pointsPerQuestion = bundle.getString("RecordPontosPerguntaTemp");
        pointsPerQuestion = setToZero(pointsPerQuestion);
        int nPointsPerQuestion = castToInt(pointsPerQuestion);
        nPointsPerQuestion = checkMaxIntValue(nPointsPerQuestion, 830);

        String bestScorePerQuestion = bundle.getString("RecordPontosPergunta" + idCategory);
        bestScorePerQuestion = setToZero(bestScorePerQuestion);
        int mBestScorePerQuestion = castToInt(bestScorePerQuestion);
        tempPoints = mBestScorePerQuestion;
        mBestScorePerQuestion = checkMaxIntValue(mBestScorePerQuestion, 830);

        // Same rule for the best single-question score.
        if (nPointsPerQuestion > mBestScorePerQuestion || tempPoints != mBestScorePerQuestion) {
            fields.add("RecordPontosPergunta" + idCategory);
            values.add("" + (nPointsPerQuestion > mBestScorePerQuestion ? nPointsPerQuestion : mBestScorePerQuestion));
        }

        /**** INCREMENT TOTALS ****/

        // Total games
        fields.add("TotalJogos" + idCategory);
        // Fields are all added here before their values, so the order of the values added below
        // must match this order exactly.
        fields.add("TotalJogosOnline" + idCategory);
        fields.add("TotalPerguntas" + idCategory);
        fields.add("TotalPerguntasOnline" + idCategory);
        fields.add("TotalPerguntasCerto" + idCategory);
        fields.add("TotalPerguntasCertoOnline" + idCategory);

        values.add(incrementFieldNoDB(1, bundle.getString("TotalJogos" + idCategory)));
        values.add(incrementFieldNoDB(1, bundle.getString("TotalJogosOnline" + idCategory)));

        // Total questions
        values.add(incrementFieldNoDB(Constants.NUMBER_OF_QUESTIONS, bundle.getString("TotalPerguntas" + idCategory)));
        // Every finished game adds exactly ten questions to the totals.
        values.add(incrementFieldNoDB(Constants.NUMBER_OF_QUESTIONS, bundle.getString("TotalPerguntasOnline" + idCategory)));

        // castToInt reads an empty count as 0.
        int numRightQuestions = castToInt(bundle.getString("TotalPerguntasCertasTemp"));

        // Right answers
        values.add(incrementFieldNoDB(numRightQuestions, bundle.getString("TotalPerguntasCerto" + idCategory)));
        values.add(incrementFieldNoDB(numRightQuestions, bundle.getString("TotalPerguntasCertoOnline" + idCategory)));

        // Local totals are stored before any sync is started.
        App.DB().insertValues(fields.toArray(new String[fields.size()]), values.toArray(new String[values.size()]));

        // If logged, send data online
        if (!Utils.isEmptyDB(bundle.getString("idUtilizador"))) {
            // A sync starts only when a user id is stored and test() reports a connection.
            // Otherwise the stats stay local, and this method does not retry.
            if (TestConnection.test())
                // Update server
                new SyncUserTask().execute();
        }

        // True only when the game score beat the stored game record.
        return ret;
    }

    /**
     * Update the local stats from a JSONObject retrieved from the server's database.
     *
     * @param jo The JSON object with the stats
     */
    public static void updateInternalStats(JSONObject jo) {
        // A null object changes nothing.
        if (jo == null)
            return;

        try {
            ArrayList<String> fields = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();

            // An object with no names makes names() return null; the resulting exception is caught
            // below and nothing is written.
            JSONArray jarr = jo.names();

            for (int i = 0; i < jarr.length(); i++) {
                String name = jarr.getString(i);
                String dbField = "";
                String category = "";

                // Order matters: "PontosJogo" and "PontosPergunta" must be tested before "Pontos",
                // which also matches them.
                if (name.startsWith("PontosJogo"))
                    dbField = "RecordPontosJogo";
                else if (name.startsWith("PontosPergunta"))
                    dbField = "RecordPontosPergunta";
                else if (name.startsWith("Pontos"))
                    dbField = "TotalPontos";
                else if (name.startsWith("Perguntas"))
                    dbField = "TotalPerguntas";
                else if (name.startsWith("Certas"))
                    dbField = "TotalPerguntasCerto";
                else if (name.startsWith("Serie"))
                    dbField = "MelhorSerie";
                else if (name.startsWith("Jogos"))
                    dbField = "TotalJogos";
                // Multiplayer
                else if (name.startsWith("MultiplayerVitorias"))
                    dbField = "TotalMultiplayerWins";
                else if (name.startsWith("MultiplayerEmpates"))
                    dbField = "TotalMultiplayerDraws";
                else if (name.startsWith("MultiplayerDerrotas"))
                    dbField = "TotalMultiplayerLosses";

                // CATEGORY_ALL is tested first because a name ending in "-1" also ends in "1" and
                // would otherwise map to CATEGORY_GEOGRAPHY.
                if (name.endsWith("" + CATEGORY_ALL))
                    category = "" + CATEGORY_ALL;
                else if (name.endsWith("" + CATEGORY_GEOGRAPHY))
                    category = "" + CATEGORY_GEOGRAPHY;
                else if (name.endsWith("" + CATEGORY_ENTERTAINMENT))
                    category = "" + CATEGORY_ENTERTAINMENT;
                else if (name.endsWith("" + CATEGORY_HISTORY))
                    category = "" + CATEGORY_HISTORY;
                else if (name.endsWith("" + CATEGORY_ART_AND_LITERATURE))
                    category = "" + CATEGORY_ART_AND_LITERATURE;
                else if (name.endsWith("" + CATEGORY_SCIENTE_AND_NATURE))
                    category = "" + CATEGORY_SCIENTE_AND_NATURE;
                else if (name.endsWith("" + CATEGORY_SPORTS_AND_LEISURE))
                    category = "" + CATEGORY_SPORTS_AND_LEISURE;

                // Names matching no known prefix or no category suffix are skipped. Values are
                // stored as received, without bound checks.
                if (!dbField.equals("") && !category.equals("")) {
                    fields.add(dbField + category);
                    values.add(jo.getString(name));
                }
            }

            // There is one write after the loop, so an exception inside the loop leaves local
            // stats unchanged.
            if (fields.size() > 0)
                App.DB().insertValues(fields.toArray(new String[fields.size()]), values.toArray(new String[values.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the given string is empty, return 0.
     *
     * @param value The field value
     * @return Zeroed field
     */
    public static String setToZero(String value) {
        // Anything Utils.isEmptyDB treats as empty becomes "0", so callers can parse the result.
        if (Utils.isEmptyDB(value))
            return "0";

        return value;
    }

    /**
     * Set the best value or sums all the values based on the given field.
     *
     * @param idCategory Category to filter by
     * @param field      the field to be calculated
     * @param sum        Determines if all fields must be summed (true) or if only the highest value must be taken (false)
     * @return The given field calculated value
     */
    private static String calculateValue(int idCategory, String field, boolean sum) {
        String ret;

        // Reads one field per entry of CATEGORIES, CATEGORY_ALL included, then either sums them or
        // keeps the largest. The maximum starts at 0, so negative values never win, and castToLong
        // drops decimals. For example, 300, empty and 150 sum to 450.
        if (idCategory == CATEGORY_AGGREGATED) {
            String value;
            long temp;

            long points = 0;

            for (int CATEGORY : CATEGORIES) {
                temp = 0;
                value = App.DB().getValue(field + CATEGORY);

                if (!Utils.isEmptyDB(value))
                    temp = castToLong(value);

                // Sum all values
                if (sum)
                    points += temp;
                else if (points < temp)
                    points = temp;
            }

            ret = "" + points;
        } else
            ret = App.DB().getValue(field + idCategory);

        // A single category comes back exactly as stored, decimals included; only empty becomes
        // "0".
        return setToZero(ret);
    }

    /**
     * Calculates the maximum points for a score based on a given serie
     *
     * @param nSerie The serie calculate it
     * @return Maximum points for that serie
     */
    private static float calculateMaximumScore(int nSerie) {
        float f;

        // Expects nSerie >= 0, because the recursion ends only at 0. Each step adds 14 * nSerie,
        // so the result is 200 + 7 * n * (n + 1): 200, 214, 242, and so on up to 830 at 9 and 970
        // at 10.
        if (nSerie == 0)
            f = Constants.MAXIMUM_SCORE_BY_QUESTION;
        else
            f = (float) (nSerie * 7.0 / 100.0 * Constants.MAXIMUM_SCORE_BY_QUESTION + calculateMaximumScore(nSerie - 1));

        return f;
    }

    /**
     * Check if a value is within certain bounds.
     *
     * @param input    The value
     * @param maxValue The maximum value, where the value must be within
     * @param isInt    indicates if the output value must be an integer
     * @return The given value if inside bounds; otherwise the value wrapped back below the maximum
     */
    public static Object checkMaxValue(Object input, Object maxValue, boolean isInt) {
        // Out-of-bound values wrap; they never step down.
        return checkMaxValue(input, maxValue, isInt, false);
    }

    /**
     * Check if a value is within certain bounds.
     *
     * @param input    The value
     * @param maxValue The maximum value, where the value must be within
     * @return int The given value if inside bounds; otherwise the value wrapped back below the maximum
     */
    public static int checkMaxIntValue(Object input, Object maxValue) {
        // The result passes through text and castToInt, so any decimal part is dropped.
        return castToInt("" + checkMaxValue(input, maxValue, true, false));
    }

    /**
     * Check if a value is within certain bounds.
     *
     * @param input          The value
     * @param maxValue       The maximum value, where the value must be within
     * @param isInt          indicates if the output value must be an integer
     * @param setDownInSteps true if a value above the maximum must be set to the maximum minus 10
     * @return The given value if inside bounds; otherwise the maximum minus 10 or the value wrapped back below the maximum
     */
    public static Object checkMaxValue(Object input, Object maxValue, boolean isInt, boolean setDownInSteps) {
        try {
            double value;
            double targetValue;

            // Numbers and strings are parsed the same way, through their text form.
            if (input instanceof Integer || input instanceof Float || input instanceof Double || input instanceof Long) {
                value = Double.parseDouble("" + input);
                targetValue = Double.parseDouble("" + maxValue);
            } else if (input instanceof String) {
                value = Double.parseDouble("" + input);
                targetValue = Double.parseDouble("" + maxValue);
            } else {
                // Anything else is returned as given
                if (isInt)
                    input = castToInt("" + input);
                return input;
            }

            // Only values strictly above the maximum change; a value equal to it is kept.
            if (value > targetValue) {
                if (setDownInSteps) {
                    // The step-down ignores how far above the maximum the value was: with 4310,
                    // both 4311 and 99999 give 4300.
                    input = targetValue - 10;
                    if (isInt)
                        return castToInt("" + input);
                    return input;
                }

                // Keeps the fractional part of value / max, scaled back by max, which is value mod
                // max for positive values. For example, 1245 with max 830 gives 0.5 * 830 = 415,
                // and an exact multiple such as 1660 gives 0.
                double temp = value / targetValue;
                temp = temp - (long) temp;
                temp = targetValue * temp;

                // castToInt truncates, never rounds.
                if (isInt)
                    return castToInt("" + temp);

                input = temp;
                return input;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Values within bounds leave here, truncated when isInt is set.
        if (isInt)
            input = castToInt("" + input);

        return input;
    }

    /**
     * Cast a String value to an Integer, dropping any decimal part.
     *
     * @param value The value
     * @return The Integer value. 0 if value is empty
     */
    public static int castToInt(String value) {
        int i = 0;

        // Empty reads as 0.
        if (!Utils.isEmptyDB(value)) {
            // Everything from the first '.' is dropped, or from the first ',' when there is no
            // '.'. So "12.7" and "12,7" both give 12, and "-3.9" gives -3.
            if (value.contains(".") || value.contains(",")) {
                int pos = value.indexOf(".");

                if (pos == -1)
                    pos = value.indexOf(",");

                value = value.substring(0, pos);
            }

            i = Integer.parseInt(value);
        }

        return i;
    }

    /**
     * Cast a String value to a Long, dropping any decimal part.
     *
     * @param value The value
     * @return The Long value. 0 if value is empty
     */
    private static long castToLong(String value) {
        long l;

        if (Utils.isEmptyDB(value))
            l = 0;
        else {
            // Same truncation as castToInt, but parsed as a long so aggregated sums beyond the int
            // range still fit.
            if (value.contains(".") || value.contains(",")) {
                int pos = value.indexOf(".");

                if (pos == -1)
                    pos = value.indexOf(",");

                value = value.substring(0, pos);
            }

            l = Long.parseLong(value);
        }

        return l;
    }
}
