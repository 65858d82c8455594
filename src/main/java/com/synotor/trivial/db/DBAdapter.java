/*
 * Wraps the app's SQLite storage: a main database with an encoded key-value table (SavedValues),
 * statistics tables and cross-promotion tables, plus a second database file copied from the assets
 * and attached on every open. Callers construct the adapter, call open() before any query and
 * close() when done. getValue, getValues, insertValue and insertValues do nothing when the
 * database is not open, while the other methods need it open. Question picking puts the
 * least-shown questions first using estatisticas_temp, which updateQuestionStats fills and
 * checkQuestionUsage clears per category once every question there has appeared. The inner helper
 * creates and upgrades the schema, carrying SavedValues rows across upgrades.
 */
package com.synotor.trivial.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParseInstallation;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.objetos.CrossApp;
import com.synotor.trivial.objetos.LangApp;
import com.synotor.trivial.objetos.Question;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.FileCopy;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

public class DBAdapter {
    private static final String TAG = "DBAdapter";
    /**
     * Key passed to Utils.XOR and Utils.DeXOR for every SavedValues entry.
     */
    private static final String db_enc_pri = "go away jesus";
    /**
     * Prefix, with the suffix on the next line, wrapped around each value before encoding and
     * stripped after decoding, in insertValue, insertValues, getValue, getValues and the upgrade
     * restore.
     */
    private static final String db_enc_pub = "3c2e1486fb399d66cce";
    private static final String db_enc_pub2 = "37a6acb189c75300fce6b";

    private final Context context;
    private DatabaseHelper DBHelper;
    /**
     * Null until open(). Only the guarded read and insert methods check it, so other query methods
     * would throw NullPointerException if called before open().
     */
    private SQLiteDatabase db;
    /**
     * Rows of SavedValues captured by onUpgrade, still in encoded form, held only until onCreate
     * writes them back and resets this to null.
     */
    private ArrayList<ContentValues> savedValues;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        this.DBHelper = new DatabaseHelper(this.context);
    }

    /**
     * Obtaining a writable database makes the helper run onCreate or onUpgrade as needed and then
     * onOpen. Returns this so construction and open can be chained.
     */
    public DBAdapter open() throws SQLException {
        this.db = this.DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * db is not reset here, so the guarded methods rely on isOpen() to skip work after closing.
     */
    public void close() {
        this.DBHelper.close();
    }

    public void beginTransaction() {
        this.db.beginTransaction();
    }

    /**
     * Commits the transaction started by beginTransaction when success is true. Otherwise ending
     * it without marking it successful rolls it back. Each beginTransaction call needs one
     * matching call here.
     */
    public void endTransaction(boolean success) {
        if (success) {
            this.db.setTransactionSuccessful();
        }
        this.db.endTransaction();
    }

    /**
     * For categories 1 through 6, compares the number of questions with the number that have a row
     * in estatisticas_temp. When every question of a category has appeared, that category's rows
     * are deleted so least-shown ordering starts over. Example: a category with 40 questions and
     * 40 matching temp rows is cleared; with 39 it is left alone.
     */
    private static void checkQuestionUsage(SQLiteDatabase db) {
        for (int i = 1; i <= 6; i++) {
            try {
                int total = 0;
                Cursor cur = db.rawQuery("SELECT COUNT(idPergunta) FROM pergunta WHERE idCategoria = '" + i + "'", null);
                if (cur.moveToNext()) {
                    total = cur.getInt(0);
                }
                cur.close();
                if (total > 0) {
                    int appeared = 0;
                    // The LEFT JOIN keeps every question of the category, but COUNT of
                    // et.idPergunta counts only those with a temp statistics row, giving the
                    // number already shown.
                    cur = db.rawQuery("SELECT COUNT(et.idPergunta) FROM Pergunta as p LEFT JOIN estatisticas_temp as et ON p.idPergunta = et.idPergunta WHERE (idCategoria = ?)", new String[] {"" + i});
                    if (cur.moveToNext()) {
                        appeared = cur.getInt(0);
                    }
                    cur.close();
                    if (appeared >= total) {
                        db.execSQL("DELETE FROM estatisticas_temp WHERE idPergunta IN (SELECT idPergunta FROM pergunta WHERE idCategoria = ?)", new Object[] {"" + i});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any error stops the loop, so later categories are not checked on this call.
                return;
            }
        }
    }

    public void checkQuestionUsage() {
        checkQuestionUsage(this.db);
    }

    /**
     * Looks up one entry by name, decodes it with the key and strips the prefix and suffix added
     * on insert. Returns an empty string when the database is closed or the name is missing.
     */
    public String getValue(String Field) {
        if (this.db != null && this.db.isOpen()) {
            Cursor c = this.db.rawQuery("SELECT * FROM SavedValues WHERE Name = ?;", new String[] {String.valueOf(Field)});
            if (c.moveToFirst()) {
                String value = Utils.DeXOR(c.getString(c.getColumnIndex("Value")), db_enc_pri);
                c.close();
                return value.replace(db_enc_pub, "").replace(db_enc_pub2, "");
            }
            c.close();
        }
        return "";
    }

    /**
     * Every requested name is first set to an empty string in the result, so callers can read any
     * requested key without a null check even when no row exists.
     */
    public Bundle getValues(String[] fields) {
        Bundle result = new Bundle();
        if (this.db != null && this.db.isOpen()) {
            // Builds one placeholder per field, so fields {"A","B"} give "?,?" and a single IN
            // query fetches them all.
            StringBuffer names = new StringBuffer();
            String[] args = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                names.append((i == 0 ? "" : ",") + "?");
                args[i] = String.valueOf(fields[i]);
                result.putString(fields[i], "");
            }
            String fieldNames = names.toString();
            // An empty fields array gives no placeholders, and the query is skipped rather than
            // run with an empty IN list.
            if (!Utils.isEmpty(fieldNames)) {
                Cursor c = this.db.rawQuery("SELECT * FROM SavedValues WHERE Name IN (" + fieldNames + ");", args);
                while (c.moveToNext()) {
                    String value = Utils.DeXOR(c.getString(c.getColumnIndex("Value")), db_enc_pri);
                    String name = c.getString(c.getColumnIndex("Name"));
                    result.putString(name, value.replace(db_enc_pub, "").replace(db_enc_pub2, ""));
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Reads the selected category and the image-question flag from SavedValues. Since getValues
     * defaults missing keys to empty strings, a missing flag counts as off and a missing category
     * falls back as getQuestionsForCategory decides.
     */
    public ArrayList<Question> getQuestions(int[] MPIDs) {
        ArrayList<Question> questions = new ArrayList<>();
        Bundle params = getValues(new String[] {"CategoriaSelecionada", "isImageQuestionsOn"});
        questions.addAll(getQuestionsForCategory(params.getString("CategoriaSelecionada"),
                params.getString("isImageQuestionsOn").equals("1"), MPIDs));
        return questions;
    }

    private ArrayList<Question> getQuestionsForCategory(String category, boolean isImageQuestionsOn, int[] MPIDs) {
        ArrayList<Question> questions = new ArrayList<>();
        // A category that Utils.isEmptyDB treats as empty becomes 1. The value -1 means no
        // category filter. Unless image questions are on, only rows with an empty Imagem pass.
        int categoryNumber = Integer.parseInt(Utils.isEmptyDB(category) ? "1" : category);
        String where = "";
        if (categoryNumber != -1) {
            where = " WHERE (idCategoria = '" + categoryNumber + "') " + (isImageQuestionsOn ? "" : " AND (Imagem = '')");
        } else if (!isImageQuestionsOn) {
            where = " WHERE (Imagem = '') ";
        }
        // MPIDs restrict the query to those IDs only when the array holds exactly
        // NUMBER_OF_QUESTIONS entries. Each ID is quoted and comma-joined, so {4,7} becomes
        // '4','7'.
        if (MPIDs != null && MPIDs.length == Constants.NUMBER_OF_QUESTIONS) {
            String IDs = "";
            for (int i = 0; i < MPIDs.length; i++) {
                IDs = (IDs + (Utils.isEmpty(IDs) ? "" : ",") + "'" + MPIDs[i] + "'");
            }
            where = (where + (Utils.isEmpty(where) ? " WHERE " : " AND ") + "p.idPergunta IN (" + IDs + ") ");
        }
        // The inner query shuffles the matching rows, and the outer sort on na puts the
        // least-shown questions first. Rows with no estatisticas_temp entry have a null na, which
        // SQLite sorts before any number in ascending order, so unseen questions come first. LIMIT
        // caps the list at NUMBER_OF_QUESTIONS.
        Cursor c = this.db.rawQuery("SELECT * FROM (SELECT p.idPergunta, Pergunta, Resposta_correta, Resposta_errada_1, Resposta_errada_2, Resposta_errada_3, Imagem, et.numeroApareceu as na FROM Pergunta as p LEFT JOIN estatisticas_temp as et ON p.idPergunta = et.idPergunta" + where + " ORDER BY RANDOM()) ORDER BY na ASC LIMIT 0," + Constants.NUMBER_OF_QUESTIONS, null);
        while (c.moveToNext()) {
            Question p = new Question();
            p.ID = c.getInt(c.getColumnIndex("idPergunta"));
            p.MPID = p.ID;
            p.Question = c.getString(c.getColumnIndex("Pergunta"));
            p.AnswerCorrect = c.getString(c.getColumnIndex("Resposta_correta"));
            p.AnswerWrong1 = c.getString(c.getColumnIndex("Resposta_errada_1"));
            p.AnswerWrong2 = c.getString(c.getColumnIndex("Resposta_errada_2"));
            p.AnswerWrong3 = c.getString(c.getColumnIndex("Resposta_errada_3"));
            p.Image = c.getString(c.getColumnIndex("Imagem"));
            questions.add(p);
        }
        c.close();
        // With MPIDs given, the result follows MPIDs order instead of query order. Each requested
        // ID that the query did not return is filled with another question, whose MPID is set to
        // the requested ID.
        if (MPIDs != null) {
            ArrayList<Question> rand = new ArrayList<>();
            if (questions.size() != Constants.NUMBER_OF_QUESTIONS) {
                ArrayList<Question> taken = new ArrayList<>(questions);
                // Fetches one extra question per missing slot and adds each to taken so the next
                // pick excludes it. Example: if NUMBER_OF_QUESTIONS were 10 and 8 rows came back,
                // two replacements are fetched.
                for (int i = questions.size(); i < Constants.NUMBER_OF_QUESTIONS; i++) {
                    rand.add(getQuestionNotIn(taken));
                    taken.add(rand.get(rand.size() - 1));
                }
            }
            ArrayList<Question> newQuestions = new ArrayList<>();
            for (int inner : MPIDs) {
                int j = 0;
                while (j < questions.size() && questions.get(j).ID != inner) {
                    j++;
                }
                if (j < questions.size()) {
                    newQuestions.add(questions.get(j));
                } else {
                    // Replacements are taken from the end of rand, so the last one fetched fills
                    // the first unmatched ID.
                    Question replacement = rand.get(rand.size() - 1);
                    rand.remove(replacement);
                    replacement.MPID = inner;
                    newQuestions.add(replacement);
                }
            }
            return newQuestions;
        }
        return questions;
    }

    /**
     * Returns null when no question has this ID.
     */
    public Question getQuestion(int index) {
        Cursor c = this.db.rawQuery("SELECT * FROM pergunta WHERE idPergunta = '" + index + "';", null);
        Question p = null;
        if (c.moveToFirst()) {
            p = new Question();
            p.ID = c.getInt(c.getColumnIndex("idPergunta"));
            p.MPID = p.ID;
            p.Question = c.getString(c.getColumnIndex("Pergunta"));
            p.AnswerCorrect = c.getString(c.getColumnIndex("Resposta_correta"));
            p.AnswerWrong1 = c.getString(c.getColumnIndex("Resposta_errada_1"));
            p.AnswerWrong2 = c.getString(c.getColumnIndex("Resposta_errada_2"));
            p.AnswerWrong3 = c.getString(c.getColumnIndex("Resposta_errada_3"));
            p.Image = c.getString(c.getColumnIndex("Imagem"));
        }
        c.close();
        return p;
    }

    /**
     * Picks a single question outside the given list. It applies the same stored category and
     * image filters and least-shown ordering as getQuestionsForCategory, and returns null when no
     * question qualifies.
     */
    public Question getQuestionNotIn(ArrayList<Question> questions) {
        Question p = null;
        Bundle params = getValues(new String[] {"CategoriaSelecionada", "isImageQuestionsOn"});
        int category = Integer.parseInt(Utils.isEmptyDB(params.getString("CategoriaSelecionada")) ? "1" : params.getString("CategoriaSelecionada"));
        boolean isImageQuestionsOn = params.getString("isImageQuestionsOn").equals("1");
        String listIDs = "";
        Iterator<Question> it = questions.iterator();
        while (it.hasNext()) {
            Question question = it.next();
            // Each question's ID is quoted and comma-joined into the NOT IN list, for example
            // '3','8'.
            listIDs = (listIDs + (listIDs == "" ? "" : ",") + "'" + question.ID + "'");
        }
        String where = " p.idPergunta NOT IN (" + listIDs + ")";
        // With a category, the whole condition sits in one parenthesised WHERE clause. With -1
        // only the exclusion and the optional image filter remain.
        String where2 = category != -1 ? " WHERE (idCategoria = '" + category + "' AND " + where + (isImageQuestionsOn ? "" : " AND Imagem = ''") + ") " : " WHERE " + where + (isImageQuestionsOn ? "" : " AND Imagem = ''") + " ";
        Cursor c = this.db.rawQuery("SELECT * FROM (SELECT p.idPergunta, Pergunta, Resposta_correta, Resposta_errada_1, Resposta_errada_2, Resposta_errada_3, Imagem, et.numeroApareceu as na FROM Pergunta as p LEFT JOIN estatisticas_temp as et ON p.idPergunta = et.idPergunta" + where2 + " ORDER BY RANDOM()) ORDER BY na ASC LIMIT 0,1", null);
        if (c.moveToFirst()) {
            p = new Question();
            p.ID = c.getInt(c.getColumnIndex("idPergunta"));
            p.MPID = p.ID;
            p.Question = c.getString(c.getColumnIndex("Pergunta"));
            p.AnswerCorrect = c.getString(c.getColumnIndex("Resposta_correta"));
            p.AnswerWrong1 = c.getString(c.getColumnIndex("Resposta_errada_1"));
            p.AnswerWrong2 = c.getString(c.getColumnIndex("Resposta_errada_2"));
            p.AnswerWrong3 = c.getString(c.getColumnIndex("Resposta_errada_3"));
            p.Image = c.getString(c.getColumnIndex("Imagem"));
        }
        c.close();
        return p;
    }

    /**
     * Returns -1 when the question does not exist, so callers can tell a missing row from a stored
     * version.
     */
    public int getQuestionVersion(int idPergunta) {
        Cursor c = this.db.rawQuery("SELECT Versao FROM pergunta WHERE idPergunta = '" + idPergunta + "';", null);
        int version = -1;
        if (c.moveToFirst()) {
            version = c.getInt(c.getColumnIndex("Versao"));
        }
        c.close();
        return version;
    }

    /**
     * Always returns an empty string.
     */
    public String getStats() {
        return "";
    }

    public ArrayList<CrossApp> getCrossPromotionApps() {
        ArrayList<CrossApp> arr = new ArrayList<>();
        // Random order is applied in SQL, so each call can list the apps in a different order.
        Cursor c = this.db.rawQuery("SELECT * From app ORDER BY RANDOM();", null);
        while (c.moveToNext()) {
            CrossApp ca = new CrossApp();
            ca.id = c.getInt(c.getColumnIndex("id"));
            ca.img = c.getString(c.getColumnIndex("img"));
            ca.name = c.getString(c.getColumnIndex("name"));
            ca.url = c.getString(c.getColumnIndex("url"));
            arr.add(ca);
        }
        c.close();
        return arr;
    }

    public ArrayList<LangApp> getCrossPromotionAppsLangs() {
        ArrayList<LangApp> arr = new ArrayList<>();
        Cursor c = this.db.rawQuery("SELECT * From app_langs ORDER BY name ASC;", null);
        while (c.moveToNext()) {
            LangApp la = new LangApp();
            la.Name = c.getString(c.getColumnIndex("name"));
            la.URL = c.getString(c.getColumnIndex("url"));
            arr.add(la);
        }
        c.close();
        return arr;
    }

    /**
     * Wraps the value in the prefix and suffix, encodes it and writes it with REPLACE on conflict,
     * so storing an existing name overwrites it. Does nothing when the database is not open.
     */
    public void insertValue(String Value, String Field) {
        if (this.db != null && this.db.isOpen()) {
            ContentValues cv = new ContentValues();
            cv.put("Name", Field);
            cv.put("Value", Utils.XOR(db_enc_pub + Value + db_enc_pub2, db_enc_pri));
            this.db.insertWithOnConflict("SavedValues", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Pairs names and values by index inside one transaction, stopping at the shorter array, so
     * extra names or values are ignored.
     */
    public void insertValues(String[] name, String[] value) {
        if (this.db != null && this.db.isOpen()) {
            beginTransaction();
            for (int i = 0; i < name.length && i < value.length; i++) {
                this.db.execSQL("INSERT OR REPLACE INTO SavedValues(Name, Value) VALUES(?, ?)", new String[] {
                        name[i], Utils.XOR(db_enc_pub + value[i] + db_enc_pub2, db_enc_pri)});
            }
            endTransaction(true);
        }
    }

    /**
     * Stores the online version under VersaoOnline, the entry onCreate compares when restoring
     * values after an upgrade.
     */
    public void updateVersion(int newVersion) {
        insertValue("" + newVersion, "VersaoOnline");
    }

    /**
     * Records one answer in three places: the question's own counters, the lasting estatisticas
     * table and estatisticas_temp, which drives least-shown ordering. In both statistics tables a
     * missing row is inserted with an appearance count of 1 and a correct count of 1 or 0; an
     * existing row is incremented.
     */
    public void updateQuestionStats(int ID, boolean acertou) {
        if (acertou) {
            this.db.execSQL("UPDATE pergunta SET numeroApareceu = numeroApareceu + 1, numeroCerto = numeroCerto + 1 WHERE idPergunta = '" + ID + "'");
        } else {
            this.db.execSQL("UPDATE pergunta SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + ID + "'");
        }
        String sql2 = "SELECT COUNT(idPergunta) as count FROM estatisticas WHERE idPergunta = '" + ID + "'";
        Cursor c = this.db.rawQuery(sql2, null);
        if (!c.moveToFirst() || c.getInt(c.getColumnIndex("count")) <= 0) {
            this.db.execSQL("INSERT INTO estatisticas(idPergunta, numeroApareceu, numeroAcertou) VALUES('" + ID + "', '1', " + (acertou ? "'1'" : "'0'") + ")");
        } else if (acertou) {
            this.db.execSQL("UPDATE estatisticas SET numeroApareceu = numeroApareceu + 1, numeroAcertou = numeroAcertou + 1 WHERE idPergunta = '" + ID + "'");
        } else {
            this.db.execSQL("UPDATE estatisticas SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + ID + "'");
        }
        c.close();
        String sql3 = "SELECT COUNT(idPergunta) as count FROM estatisticas_temp WHERE idPergunta = '" + ID + "'";
        Cursor c2 = this.db.rawQuery(sql3, null);
        if (!c2.moveToFirst() || c2.getInt(c2.getColumnIndex("count")) <= 0) {
            this.db.execSQL("INSERT INTO estatisticas_temp(idPergunta, numeroApareceu, numeroAcertou) VALUES('" + ID + "', '1', " + (acertou ? "'1'" : "'0'") + ")");
        } else if (acertou) {
            this.db.execSQL("UPDATE estatisticas_temp SET numeroApareceu = numeroApareceu + 1, numeroAcertou = numeroAcertou + 1 WHERE idPergunta = '" + ID + "'");
        } else {
            this.db.execSQL("UPDATE estatisticas_temp SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + ID + "'");
        }
        c2.close();
    }

    public void updateQuestionUrl(String ID, String URL) {
        ContentValues cv = new ContentValues();
        cv.put("Imagem", URL);
        // Parsing ID as an int throws NumberFormatException for non-numeric input before anything
        // is updated.
        this.db.update("pergunta", cv, "idPergunta = '" + Integer.parseInt(ID) + "'", null);
    }

    /**
     * Reads the more-apps RSS feed and fills the app and app_langs tables. A SavedValues flag
     * marks a load in progress: a call returns at once while it is set. The flag is cleared after
     * the loop whether or not parsing threw, because exceptions are caught before that line.
     */
    public void updateCrossApps() {
        try {
            if (getValue("key_cross_promotion_is_loading").equals("1")) {
                return;
            }
            insertValue("1", "key_cross_promotion_is_loading");
            RssFeed feed = RssReader.read(new URL(App.getMyString(R.string.url_feed_more_apps)));
            // The feed description is stored as the download count.
            insertValue(feed.getDescription(), "key_cross_promotion_num_downloads");
            ArrayList<RssItem> rssItems = feed.getRssItems();
            Iterator<RssItem> it = rssItems.iterator();
            while (it.hasNext()) {
                RssItem rssItem = it.next();
                String id = "";
                String lang = App.getMyString(R.string.lingua);
                String gameKey = "";
                String guidIDStart = "?p=";
                // The item ID follows "?p=" in the guid, so a guid ending in "?p=42" yields "42".
                // Without that marker, id stays empty and the item is not stored in app.
                int IDStart = rssItem.getGuid().indexOf(guidIDStart);
                if (IDStart > 0) {
                    id = rssItem.getGuid().substring(IDStart + guidIDStart.length());
                }
                String content = rssItem.getContent();
                String href = "<a href=\"";
                // The store link is the first href in the content, and the image tag searched next
                // must come after that link.
                String afterLink = content.substring(content.indexOf(href) + href.length());
                String url = afterLink.substring(0, afterLink.indexOf("\""));
                String startImg = "<img";
                String afterImg = afterLink.substring(afterLink.indexOf(startImg) + startImg.length());
                // Only the attributes of the <img> tag are searched from here on
                String imgAttributes = afterImg.substring(0, afterImg.indexOf(">"));
                String gameKeyStart = "title=\"";
                // title supplies the game key. When it is present, the later searches start after
                // it, so src and alt are found only if they follow title.
                int gameKeyPosition = imgAttributes.indexOf(gameKeyStart);
                if (gameKeyPosition > 0) {
                    imgAttributes = imgAttributes.substring(gameKeyStart.length() + gameKeyPosition);
                    int index = imgAttributes.indexOf("\"");
                    if (index > 0) {
                        gameKey = imgAttributes.substring(0, index);
                    }
                }
                String imgStart = "src=\"";
                String imgString = imgAttributes.substring(imgAttributes.indexOf(imgStart) + imgStart.length());
                String imgURL = imgString.substring(0, imgString.indexOf("\""));
                String langStart = "alt=\"";
                // alt supplies the language. A missing or empty alt, or one longer than two
                // characters, leaves the app's own language string.
                int langPosition = imgAttributes.indexOf(langStart);
                if (langPosition > 0) {
                    imgAttributes = imgAttributes.substring(langStart.length() + langPosition);
                    int index2 = imgAttributes.indexOf("\"");
                    lang = index2 > 0 ? imgAttributes.substring(0, index2) : App.getMyString(R.string.lingua);
                    if (lang.length() > 2) {
                        lang = App.getMyString(R.string.lingua);
                    }
                }
                // Only items with an ID and in the app's own language go into app, with the image
                // fetched through FileCopy.downloadImg.
                if (!Utils.isEmpty(id) && lang.equals(App.getMyString(R.string.lingua))) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", id);
                    cv.put("img", FileCopy.downloadImg(imgURL, "cross_app"));
                    cv.put("name", rssItem.getTitle());
                    cv.put("url", url);
                    this.db.insertWithOnConflict("app", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Items whose game key is "trivial" are recorded in app_langs as the store link
                // for their language, replacing an earlier row on conflict.
                if (!Utils.isEmpty(gameKey) && gameKey.equals("trivial")) {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("name", lang);
                    cv2.put("url", url);
                    this.db.insertWithOnConflict("app_langs", null, cv2, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        insertValue("0", "key_cross_promotion_is_loading");
    }

    /**
     * Keeps only the questions whose IDs are listed and deletes every other row in pergunta. IDs
     * are quoted and comma-joined, like '3','8'.
     */
    public void deleteQuestionsNotIn(ArrayList<Integer> IDs) {
        String idsSQL = "";
        Iterator<Integer> it = IDs.iterator();
        while (it.hasNext()) {
            Integer ID = it.next();
            if (idsSQL.equals("")) {
                idsSQL = "'" + ID + "'";
            } else {
                idsSQL = idsSQL + ",'" + ID + "'";
            }
        }
        this.db.execSQL("DELETE FROM pergunta WHERE idPergunta NOT IN (" + idsSQL + ")");
    }

    public void deleteStats() {
        // Clears only the lasting statistics. estatisticas_temp and the counters in pergunta are
        // left unchanged.
        this.db.execSQL("DELETE FROM estatisticas WHERE 1 = 1");
    }

    /**
     * Blanks the stored user ID, name, credentials and the other account fields in one transaction
     * through insertValues, and resets online stats. It then removes playerID from the current
     * ParseInstallation and schedules saveEventually to store that change once possible.
     */
    public void logout() {
        Log.e("LOGOUT", "---");
        ArrayList<String> fields = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        fields.add("idUtilizador");
        values.add("");
        fields.add("nomeUtilizador");
        values.add("");
        fields.add("Username");
        values.add("");
        fields.add("Password");
        values.add("");
        fields.add("idFacebook");
        values.add("");
        Stats.resetOnlineStats();
        insertValues(fields.toArray(new String[fields.size()]), values.toArray(new String[values.size()]));
        ParseInstallation.getCurrentInstallation().remove("playerID");
        ParseInstallation.getCurrentInstallation().saveEventually();
    }

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade before onOpen, which lets onUpgrade pass saved
     * values and the _didUpdate flag to the later steps.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Set by onUpgrade so that the next onOpen runs checkQuestionUsage once, then cleared.
         */
        boolean _didUpdate = false;

        DatabaseHelper(Context context) {
            super(context, "Trivial_SynoTor", null, Constants.DB_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            try {
                // Attaches the questions file under the alias DbQuestions on every open. If that
                // fails, the file is copied from the assets and the attach is tried once more; a
                // second failure is only logged.
                db.execSQL("attach database '" + DBAdapter.this.context.getDatabasePath("Trivial_Questions_SynoTor") + "' as DbQuestions");
            } catch (Exception e) {
                try {
                    copyDatabase();
                    db.execSQL("attach database '" + DBAdapter.this.context.getDatabasePath("Trivial_Questions_SynoTor") + "' as DbQuestions");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (this._didUpdate) {
                this._didUpdate = false;
                DBAdapter.checkQuestionUsage(db);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the schema, copies the questions file, then inserts the defaults. The
            // defaults are rewritten to INSERT OR REPLACE so rows that already exist are
            // overwritten instead of failing.
            for (int i = 0; i < DB.CREATE_DB.length; i++) {
                db.execSQL(DB.CREATE_DB[i]);
            }
            try {
                copyDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < DB.INSERT_DEFAULT.length; i++) {
                db.execSQL(DB.INSERT_DEFAULT[i].replace("INSERT INTO", "INSERT OR REPLACE INTO"));
            }
            for (int i = 0; i < DB.INSERT_DEFAULT_CROSS_PROMOTION.length; i++) {
                db.execSQL(DB.INSERT_DEFAULT_CROSS_PROMOTION[i]);
            }
            // After an upgrade, the values kept by onUpgrade are written back over the defaults,
            // already encoded. The list is then dropped so a later onCreate cannot apply it again.
            if (DBAdapter.this.savedValues != null) {
                Iterator<ContentValues> it = DBAdapter.this.savedValues.iterator();
                while (it.hasNext()) {
                    ContentValues cv = it.next();
                    boolean insert = true;
                    // Keep the newer online version if the defaults already hold a higher one
                    if (cv.get("Name").equals("VersaoOnline")) {
                        Cursor c = db.rawQuery("SELECT * FROM SavedValues WHERE Name = 'VersaoOnline'", null);
                        if (c.moveToFirst() && c.getInt(c.getColumnIndex("Value")) > Integer.parseInt("" + Utils.DeXOR(cv.getAsString("Value"), DBAdapter.db_enc_pri).replace(DBAdapter.db_enc_pub, "").replace(DBAdapter.db_enc_pub2, ""))) {
                            insert = false;
                        }
                        c.close();
                    }
                    if (insert) {
                        db.insertWithOnConflict("SavedValues", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                DBAdapter.this.savedValues = null;
            }
        }

        /**
         * Overwrites the questions file in the database directory with the
         * trivial_questions.sqlite asset. It copies in 1024-byte chunks until read returns no more
         * data, then flushes and closes both streams.
         */
        private void copyDatabase() throws IOException {
            InputStream myInput = DBAdapter.this.context.getAssets().open("trivial_questions.sqlite");
            OutputStream myOutput = new FileOutputStream(DBAdapter.this.context.getDatabasePath("Trivial_Questions_SynoTor"), false);
            byte[] buffer = new byte[1024];
            while (true) {
                int length = myInput.read(buffer);
                if (length > 0) {
                    myOutput.write(buffer, 0, length);
                } else {
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();
                    return;
                }
            }
        }

        /**
         * Upgrades by rebuilding. Every SavedValues row is kept in memory as stored, every table
         * in DB.DB_TABLES is dropped, and onCreate rebuilds them and restores the kept values. A
         * failed read of SavedValues is only logged, so the upgrade still goes ahead without them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Cursor c = db.rawQuery("SELECT * FROM SavedValues", null);
                // savedValues stays null for an empty table, so onCreate then restores nothing.
                if (c.moveToFirst()) {
                    DBAdapter.this.savedValues = new ArrayList<>();
                    while (!c.isAfterLast()) {
                        ContentValues cv = new ContentValues();
                        cv.put("Name", c.getString(c.getColumnIndex("Name")));
                        cv.put("Value", c.getString(c.getColumnIndex("Value")));
                        DBAdapter.this.savedValues.add(cv);
                        c.moveToNext();
                    }
                }
                c.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < DB.DB_TABLES.length; i++) {
                db.execSQL("DROP TABLE IF EXISTS " + DB.DB_TABLES[i]);
            }
            this._didUpdate = true;
            onCreate(db);
        }
    }
}
