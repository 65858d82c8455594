/*
 * Defines the local SQL database as static constants: table and column names, the Name keys used
 * in the SavedValues key-value table, CREATE TABLE statements, and INSERT statements that seed
 * first-run defaults. The inserts target SavedValues and app_langs, so they can only succeed after
 * CREATE_DB has created those tables. Every value seeded by INSERT_DEFAULT is built once, at class
 * initialization. The plain value is placed between db_enc_pub and db_enc_pub2, and that string is
 * passed to Utils.XOR together with db_enc_pri, so the stored text is that call's output rather
 * than the plain value. Statistics are kept as one SavedValues row per key, and each key is a base
 * field name with a suffix such as -1 or 1 through 6 appended.
 */
package com.synotor.trivial.db;

import com.synotor.trivial.utils.Utils;

/**
 * Holds only static members. The String constants initialized from literals are compile-time
 * constants that callers inline, so reading them does not load this class. Reading INSERT_DEFAULT,
 * CREATE_DB or another array does load it, and that first load is when every Utils.XOR call in
 * INSERT_DEFAULT runs; an exception thrown there surfaces as a class initialization error at that
 * first access.
 */
public class DB {

	/**
	 * Table with one row per idPergunta; ESTATISTICA_CREATE gives its columns.
	 */
	public static final String ESTATISTICA_TABLE = "estatisticas";
	/**
	 * Has exactly the same columns as ESTATISTICA_TABLE, so rows can be copied between the two
	 * column for column.
	 */
	public static final String ESTATISTICA_TEMP_TABLE = "estatisticas_temp";
	/**
	 * Key-value table: each setting or statistic is one row whose Name column holds one of the
	 * DB_FIELD_ keys below, possibly with a suffix.
	 */
	public static final String SAVED_VALUES_TABLE = "SavedValues";
	/**
	 * Name is the primary key, so each key can appear at most once; a second INSERT with the same
	 * Name fails on the constraint instead of overwriting.
	 */
	public static final String DB_SV_COLUMN_NAME = "Name";
	/**
	 * Every default written by INSERT_DEFAULT lands in this column as Utils.XOR output; the
	 * cross-promotion row is stored as plain text.
	 */
	public static final String DB_SV_COLUMN_VALUE = "Value";
	public static final String PERGUNTA_TABLE = "pergunta";
	public static final String APP_TABLE = "app";
	public static final String APP_LANGS_TABLE = "app_langs";

    /**
     * The keys on this line and the next have no default row, so a lookup finds nothing until some
     * code writes them.
     */
    public static final String DB_FIELD_CATEGORY_QUICK_ACTION_VIEW = "category_quick_action_view";
    public static final String DB_FIELD_QUESTION_QUICK_ACTION = "question_quick_action_view";

    /**
     * None of the keys from here through DB_FIELD_USER_FRIENDS is seeded by INSERT_DEFAULT.
     */
    public static final String DB_FIELD_MULTIPLAYER_NUMBER_OF_NOTIFICATIONS = "db_field_multiplayer_number_of_notifications";
    public static final String DB_FIELD_MULTIPLAYER_CHALLENGE_TYPE = "db_field_multiplayer_challenge_type";
    public static final String DB_FIELD_USER_EMAIL = "db_field_user_email";

	public static final String DB_FIELD_USER_ID = "idUtilizador";
	public static final String DB_FIELD_USER_USERNAME = "Username";
	public static final String DB_FIELD_USER_PASSWORD = "Password";
	public static final String DB_FIELD_USER_NAME = "nomeUtilizador";
	public static final String DB_FIELD_USER_ID_FACEBOOK = "idFacebook";
    public static final String DB_FIELD_USER_FRIENDS = "db_field_user_friends";

	/**
	 * Not seeded by INSERT_DEFAULT, so no row exists for it on a freshly created database.
	 */
	public static final String DB_FIELD_NEXT_UPDATE = "proximo_update";
	/**
	 * Neither in-app key is seeded by INSERT_DEFAULT.
	 */
	public static final String DB_FIELD_INAPP_IS_PREMIUM = "IsPremium";
	/**
	 * Contains the DB_FIELD_STRING_FORMAT marker text in its middle. If a caller replaces that
	 * marker with a number, for example 2 via String.replace, the key becomes InApp2Preco.
	 */
	public static final String DB_FIELD_INAPP_PRICE = "InApp#&NUM&#Preco";
	/**
	 * Marker text that appears inside DB_FIELD_INAPP_PRICE; any change here must also be made in
	 * that key, or a replace of the marker would no longer match.
	 */
	public static final String DB_FIELD_STRING_FORMAT = "#&NUM&#";
	
	/**
	 * Seeded with the result of getDefaultOnlineVersion, which is 15 for this build, before it is
	 * wrapped and passed through Utils.XOR.
	 */
	public static final String DB_FIELD_SETTINGS_ONLINE_VERSION = "VersaoOnline";
	/**
	 * Not seeded by INSERT_DEFAULT.
	 */
	public static final String DB_FIELD_SETTINGS_CROSSPROMOTION_VERSION = "CROSSPROMOTION_VERSION";
	/**
	 * Seeded with the text desafio.
	 */
	public static final String DB_FIELD_SETTINGS_SELECTED_GAME_MODE = "ModoJogoSelecionado";
	/**
	 * The four flags on this line and the next three are seeded as the texts 1 or 0: image
	 * questions 1, check answer 0, music 1, sound effects 1.
	 */
	public static final String DB_FIELD_SETTINGS_IMAGE_QUESTION = "isImageQuestionsOn";
	public static final String DB_FIELD_SETTINGS_CHECK_ANSWER = "isConfirmacaoOn";
	public static final String DB_FIELD_SETTINGS_MUSIC = "isMusicaOn";
	public static final String DB_FIELD_SETTINGS_SOUND_EFFECTS = "isSonsJogoOn";
	/**
	 * The four selection keys on this line and the next three have no default row.
	 */
	public static final String DB_FIELD_SETTINGS_SELECTED_CATEGORY = "CategoriaSelecionada";
	public static final String DB_FIELD_SETTINGS_RANKING_TYPE_SELECTED = "RankingSelecionado";
	public static final String DB_FIELD_SETTINGS_SELECTED_CATEGORY_RANKING = "RankingCategoriaSelecionada";
	public static final String DB_FIELD_SETTINGS_SELECTED_CATEGORY_STATS = "EstatisticasCategoriaSelecionada";

	/**
	 * The five keys from here through DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS_TEMP are seeded with 0
	 * under the bare key, without a suffix.
	 */
	public static final String DB_FIELD_STATS_CURRENT_GAME_POINTS = "PontosJogoAtual";
	public static final String DB_FIELD_STATS_CURRENT_GAME_LAST_QUESTION_POINTS = "PontosUltimaPergunta";
	public static final String DB_FIELD_STATS_QUESTION_RECORD_TEMP = "RecordPontosPerguntaTemp";
	public static final String DB_FIELD_STATS_BEST_SERIE_TEMP = "MelhorSerieTemp";
	public static final String DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS_TEMP = "TotalPerguntasCertasTemp";
	
	/**
	 * Base names for per-category totals. INSERT_DEFAULT stores them with a suffix, so the rows
	 * are, for example, TotalJogos-1, TotalJogos1 through TotalJogos6, and a lookup with the bare
	 * name finds no row.
	 */
	public static final String DB_FIELD_STATS_TOTAL_GAMES = "TotalJogos";
	public static final String DB_FIELD_STATS_TOTAL_POINTS = "TotalPontos";
	public static final String DB_FIELD_STATS_GAME_RECORD = "RecordPontosJogo";
	public static final String DB_FIELD_STATS_QUESTION_RECORD = "RecordPontosPergunta";
	public static final String DB_FIELD_STATS_BEST_SERIE = "MelhorSerie";
	/**
	 * This key and the next are seeded only with suffixes 1 through 6; no -1 row exists for them,
	 * unlike the five keys above.
	 */
	public static final String DB_FIELD_STATS_TOTAL_QUESTIONS = "TotalPerguntas";
	public static final String DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS = "TotalPerguntasCerto";
	/**
	 * Not seeded, neither bare nor suffixed.
	 */
	public static final String DB_FIELD_STATS_CURRENT_GAME_SERIE = "SerieAtual";

    /**
     * The four online totals have no default rows under any suffix.
     */
    public static final String DB_FIELD_STATS_TOTAL_GAMES_ONLINE = "TotalJogosOnline";
    public static final String DB_FIELD_STATS_TOTAL_POINTS_ONLINE = "TotalPontosOnline";
	public static final String DB_FIELD_STATS_TOTAL_QUESTIONS_ONLINE = "TotalPerguntasOnline";
	public static final String DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS_ONLINE = "TotalPerguntasCertoOnline";

    /**
     * Each multiplayer count is seeded as 0 under suffixes -1 and 1 through 6, for example
     * TotalMultiplayerWins-1 and TotalMultiplayerWins6.
     */
    public static final String DB_FIELD_STATS_MULTIPLAYER_WINS = "TotalMultiplayerWins";
    public static final String DB_FIELD_STATS_MULTIPLAYER_DRAWS = "TotalMultiplayerDraws";
    public static final String DB_FIELD_STATS_MULTIPLAYER_LOSSES = "TotalMultiplayerLosses";

	/**
	 * These three strings are the inputs to every Utils.XOR call in INSERT_DEFAULT. The first is
	 * passed as the second argument, and the other two are joined before and after the plain
	 * value. Each stored default depends on all three, so changing one changes what new databases
	 * hold, while rows that already exist keep the old text.
	 */
	public static final String db_enc_pri  = "go away jesus";
	public static final String db_enc_pub  = "3c2e1486fb399d66cce";
	public static final String db_enc_pub2 = "37a6acb189c75300fce6b";
	/**
	 * Lists six table names. Five of them match the statements in CREATE_DB; the sixth is
	 * PERGUNTA_TABLE.
	 */
	public static final String[] DB_TABLES = { PERGUNTA_TABLE,
		ESTATISTICA_TABLE,
		ESTATISTICA_TEMP_TABLE,
		SAVED_VALUES_TABLE,
        APP_TABLE,
        APP_LANGS_TABLE };
	
	/**
	 * Builds CREATE TABLE 'SavedValues' ( 'Name' text primary key, 'Value' text); from the
	 * constants above, so renaming a column constant changes the schema and every INSERT at once.
	 */
	private static final String SAVED_VALUES_CREATE = "CREATE TABLE '" + SAVED_VALUES_TABLE + "' "
			+ "( '" 
			+ DB_SV_COLUMN_NAME + "' text primary key, '"
			+ DB_SV_COLUMN_VALUE + "' text);";
	
	/**
	 * One row per idPergunta, because it is the integer primary key; the two other columns are
	 * integers with no default, so they are NULL unless an insert sets them.
	 */
	private static final String ESTATISTICA_CREATE = "CREATE TABLE '" + ESTATISTICA_TABLE + "' "
			+ "( '" + "idPergunta" + "' integer primary key, '" + "numeroApareceu" + "' integer, '"
			+ "numeroAcertou" + "' integer);";
	
	/**
	 * Column list identical to ESTATISTICA_CREATE; a change to one should be mirrored in the other
	 * to keep row copies between the two tables valid.
	 */
	private static final String ESTATISTICA_TEMP_CREATE = "CREATE TABLE '" + ESTATISTICA_TEMP_TABLE + "' "
			+ "( '" + "idPergunta" + "' integer primary key, '" + "numeroApareceu" + "' integer, '"
			+ "numeroAcertou" + "' integer);";

    /**
     * id is an integer primary key; img, name and url are free text.
     */
    private static final String APP_CREATE = "CREATE TABLE '" + APP_TABLE + "' "
            + "( 'id' integer primary key, 'img' text, 'name' text, 'url' text);";

    /**
     * name is the primary key, so each name maps to exactly one url.
     */
    private static final String APP_LANGS_CREATE = "CREATE TABLE '" + APP_LANGS_TABLE + "' "
            + "( 'name' text primary key, 'url' text);";

	/**
	 * Five statements with no foreign keys between the tables, so their order does not affect
	 * success; each fails if its table already exists, because none uses IF NOT EXISTS.
	 */
	public static final String[] CREATE_DB = {
        ESTATISTICA_CREATE,
        ESTATISTICA_TEMP_CREATE,
        SAVED_VALUES_CREATE,
        APP_CREATE,
        APP_LANGS_CREATE };
	
	/**
	 * Holds 79 inserts into SavedValues. There are eleven bare keys: the online version, game
	 * mode, four flags and five current or temp stats. Then come seven rows (-1 and 1 to 6) for
	 * each of TotalJogos, TotalPontos, RecordPontosJogo, RecordPontosPergunta, MelhorSerie and the
	 * three multiplayer counts, and six rows (1 to 6) for TotalPerguntas and TotalPerguntasCerto.
	 * For example, the TotalJogos3 row stores Utils.XOR(db_enc_pub + "0" + db_enc_pub2,
	 * db_enc_pri). Because Name is the primary key, running the array twice on one database fails
	 * at the first insert.
	 */
	public static String[] INSERT_DEFAULT = {
		"INSERT INTO " + SAVED_VALUES_TABLE + "(" + DB_SV_COLUMN_NAME + ", " + DB_SV_COLUMN_VALUE + ") " +
                "VALUES ('" + DB_FIELD_SETTINGS_ONLINE_VERSION + "', '" +
                Utils.XOR(db_enc_pub + getDefaultOnlineVersion() + db_enc_pub2, db_enc_pri) +
                "');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_SETTINGS_SELECTED_GAME_MODE+"', '"
		+Utils.XOR(db_enc_pub + "desafio" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_SETTINGS_IMAGE_QUESTION+"', '"
		+Utils.XOR(db_enc_pub + "1" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_SETTINGS_CHECK_ANSWER+"', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_SETTINGS_MUSIC+"', '"
		+Utils.XOR(db_enc_pub + "1" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_SETTINGS_SOUND_EFFECTS+"', '"
		+Utils.XOR(db_enc_pub + "1" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_CURRENT_GAME_POINTS+"', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_CURRENT_GAME_LAST_QUESTION_POINTS+"', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_QUESTION_RECORD_TEMP+"', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_BEST_SERIE_TEMP+"', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS_TEMP+"', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"-1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_GAMES+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"-1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_POINTS+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"-1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_GAME_RECORD+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"-1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_QUESTION_RECORD+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"-1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_BEST_SERIE+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_QUESTIONS+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_QUESTIONS+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_QUESTIONS+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_QUESTIONS+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_QUESTIONS+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_QUESTIONS+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS+"1', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS+"2', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS+"3', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS+"4', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS+"5', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
		"INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
		+DB_FIELD_STATS_TOTAL_RIGHT_QUESTIONS+"6', '"
		+Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",

        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"-1', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"1', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"2', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"3', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"4', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"5', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_WINS+"6', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",

        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"-1', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"1', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"2', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"3', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"4', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"5', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_DRAWS+"6', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",

        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"-1', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"1', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"2', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"3', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"4', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"5', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');",
        "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES ('"
        +DB_FIELD_STATS_MULTIPLAYER_LOSSES+"6', '"
        +Utils.XOR(db_enc_pub + "0" + db_enc_pub2,db_enc_pri)+"');"};

    /**
     * Seeds one SavedValues row, key_cross_promotion_num_downloads, whose value is plain text that
     * does not pass through Utils.XOR, and twelve app_langs rows, one per language code. These
     * codes are the same twelve that getDefaultOnlineVersion switches on. The codes are primary
     * keys, so a second run fails on the first duplicate.
     */
    public static final String[] INSERT_DEFAULT_CROSS_PROMOTION = {
            "INSERT INTO "+SAVED_VALUES_TABLE+"("+DB_SV_COLUMN_NAME+", "+DB_SV_COLUMN_VALUE+") VALUES " +
                    "('key_cross_promotion_num_downloads', '15.000.000+');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('br', 'market://details?id=com.synotor.trivial.br.lite');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('de', 'market://details?id=com.synotor.trivial.de');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('en', 'market://details?id=com.synotor.trivial.en.lite');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('es', 'market://details?id=com.synotor.trivial.es.lite');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('fr', 'market://details?id=com.synotor.trivial.fr.lite');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('gr', 'market://details?id=com.synotor.trivial.gr');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('it', 'market://details?id=com.synotor.trivial.it');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('pl', 'market://details?id=com.synotor.trivial.pl');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('nl', 'market://details?id=com.synotor.trivial.nl');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('pt', 'market://details?id=com.synotor.trivial.pt.lite');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('ro', 'market://details?id=com.synotor.trivial.ro');",
            "INSERT INTO "+APP_LANGS_TABLE+"(name, url) VALUES " +
                    "('ru', 'market://details?id=com.synotor.trivial.ru');" };

	// Default online question-set version for this build's language.
	private static String getDefaultOnlineVersion() {
		// Fixed to nl, so the switch below always takes the nl case. The method reads only locals,
		// which is why INSERT_DEFAULT can call it during static initialization regardless of field
		// order.
		String lang = "nl";

        // Stays 0 for any code that matches none of the twelve cases, and is then returned as the
        // text 0.
        int version = 0;
        // A switch on a String compares with equals; lang is a non-null literal here, so the
        // switch cannot throw.
        switch(lang) {
            // Each case sets one version and breaks. Values can repeat across languages: br and fr
            // both give 65, and nl and pl both give 15.
            case "br": {
                version = 65;
                break;
            }
            case "de": {
                version = 67;
                break;
            }
            case "en": {
                version = 71;
                break;
            }
            case "es": {
                version = 101;
                break;
            }
            case "fr": {
                version = 65;
                break;
            }
            case "gr": {
                version = 4;
                break;
            }
            case "it": {
                version = 63;
                break;
            }
            // The branch this build takes: version becomes 15.
            case "nl": {
                version = 15;
                break;
            }
            case "pl": {
                version = 15;
                break;
            }
            case "pt": {
                version = 134;
                break;
            }
            case "ro": {
                version = 6;
                break;
            }
            case "ru": {
                version = 1;
                break;
            }
        }
        // Concatenating with an empty string turns the int into decimal text, for example 15
        // becomes "15". INSERT_DEFAULT then wraps that text and passes it through Utils.XOR for
        // the VersaoOnline row.
        return version+"";
	}
}
