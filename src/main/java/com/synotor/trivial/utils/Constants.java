package com.synotor.trivial.utils;

/**
 * Shared keys, limits and timings. The server JSON keys are Portuguese words and must match the
 * server exactly.
 */
public class Constants {

	/**
	 * A compile-time constant, so code guarded by it is dropped when this is false.
	 */
	public static final boolean CHEAT_MODE = false;
	public static final int WM_CP_APP_ID = 2;//cross promotion app id
	public static final String FACEBOOK_URL = "https://www.facebook.com/example";
	public static final String WEBVIEW_URL = "http://www.studio.example/?cat=10";
	public static final String BROADCAST_KILL = "killGlobal";
	/**
	 * A String, so it is compared with equals, not ==.
	 */
	public static final String DEFAULT_USER_ID = "-1000";
	public static final String DEFAULT_IMAGE_USER = "img_default_user";
	/**
	 * Two separate databases, one for user data and one for questions. Renaming either one creates
	 * a new empty file.
	 */
	public static final String DB_NAME = "Trivial_SynoTor";
	public static final String DB_QUESTIONS_NAME = "Trivial_Questions_SynoTor";
	//change the next number when incrementing version of database
	public static final int DB_VERSION = 51;
	public static final String POPUP_GAME_MODE = "popup_game_mode";
	public static final String POPUP_RANDOM_SELECT = "popup_random_select";
	public static final String POPUP_FRIEND_SELECT = "popup_friend_select";
	public static final String POPUP_CATEGORY = "popup_category";

	public static final String MULTIPLAYER_CHALLENGE_RANDOM = "multiplayer_challenge_random";
	public static final String MULTIPLAYER_CHALLENGE_FRIEND = "multiplayer_challenge_friend";

	public static final float STATS_ALPHA_FOR_LEVEL_BACKGROUND = 0.3f;//when defining the alpha for a level with already points
	public static final float STATS_ALPHA_FOR_LEVEL_BACKGROUND_SELECTED = 1.0f;//when defining the alpha for the current level to play

	public static final float ALPHA_POINT_ANIMATION_END = 0.4f;
	
	public static final int NUMBER_OF_QUESTIONS = 10;

	public static final String COMPARE_YES = "sim";
	public static final String COMPARE_NO = "nao";
	/**
	 * Settings are stored as these strings. BackgroundMusic compares "isMusicaOn" and
	 * "isSonsJogoOn" against the literal "1", so changing this value desynchronises them.
	 */
	public static final String COMPARE_TRUE = "1";
	public static final String COMPARE_FALSE = "0";


	/**Send to DB if user is premium**/
	public static final String POST_KEY_IS_PREMIUM = "idisp";
	/**Send string**/
	public static final String POST_KEY_APP_ID = "idap";
	/**Send string**/
	public static final String POST_KEY_NAME = "idn";
	/**Send string**/
	public static final String POST_KEY_USERNAME = "idu";
	/**Send string**/
	public static final String POST_KEY_EMAIL = "idem";
	/**Send string**/
	public static final String POST_KEY_ID_FACEBOOK = "idf";
	/**Send Facebook friends**/
	public static final String POST_KEY_FACEBOOK_FRIENDS = "idaf";
	/**Send Facebook friends that are not installed**/
	public static final String POST_KEY_NEW_FACEBOOK_FRIENDS = "idff";
	/**URL for the profile photo**/
	public static final String POST_KEY_PHOTO = "idft";
	/**Send string**/
	public static final String POST_KEY_PASSWORD = "idp";
	/**Device ID**/
	public static final String POST_KEY_DEVICE_ID = "iddp";	
	/**User ID**/
	public static final String POST_KEY_ID = "idid";
	/**User current points**/
	public static final String POST_KEY_CURRENT_POINTS = "idpa";
	/**App version**/
	public static final String POST_KEY_APP_VERSION = "idver";
	/**Ranking type**/
	public static final String POST_KEY_RANKING_TYPE = "idr";
	/**Send string**/
	public static final String POST_KEY_SIGNUP = "idreg";
	/**Send string**/
	public static final String POST_KEY_STATS = "ide";
	/**Send array objects**/
	public static final String POST_KEY_CATEGORY = "idc";
	/**Page for ranking statistics**/
	public static final String POST_KEY_CURRENT_PAGE = "idpag";
	/**Points**/
	public static final String POST_KEY_POINTS_TOTAL_POINTS = "idp";
	/**Points**/
	public static final String POST_KEY_POINTS_TOTAL_GAMES= "idtj";
	/**Points**/
	public static final String POST_KEY_POINTS_TOTAL_QUESTIONS= "idtp";
	/**Points**/
	public static final String POST_KEY_POINTS_TOTAL_QUESTIONS_RIGTH= "idtpc";
	/**Points**/
	public static final String POST_KEY_POINTS_QUESTION_RECORD= "idpp";
	/**Points**/
	public static final String POST_KEY_POINTS_GAME_RECORD= "idpj";
	/**Points**/
	public static final String POST_KEY_POINTS_BEST_SERIE= "idms";
	/**Send string**/
	public static final String POST_KEY_LANGUAGE = "idl";
	/**Send int**/
	public static final String POST_KEY_ID_QUESTION = "idp";
	/**Send string**/
	public static final String POST_KEY_SYNC_CODE = "idcds";
	/**Platform**/
	public static final String POST_KEY_PLATFORM = "idplat";
	/**Android**/
	public static final String POST_VALUE_PLATFORM = "Android";

	/**TimeTrial and Multiplayer**/
	public static final String GAME_MODE_TIME_TRIAL = "desafio";
	public static final String GAME_MODE_MULTIPLAYER = "multiplayer";
	/**Fun mode**/
	public static final String GAME_MODE_NO_TIME = "fun";

	//cross promotion
	public static final String CROSS_PROMOTION_NUM_DOWNLOADS = "key_cross_promotion_num_downloads";
	public static final String CROSS_PROMOTION_IS_LOADING = "key_cross_promotion_is_loading";
	public static final String CROSS_PROMOTION_GAME_KEY = "trivial";
	/**
	 * Holds an epoch-millisecond string. Loading is allowed again once it is older than
	 * DELAY_BETWEEN_CROSS_APP_RETRY, 1000*60*60*24 = 86,400,000 ms. That product is int
	 * arithmetic, so 25 or more days would overflow before widening to long.
	 */
	public static final String CROSS_PROMOTION_UPDATE_DATE = "key_cross_promotion_last_update";
	
	/**EMAIL FOR HELP**/
	public static final String EMAIL_SYNOTOR = "info@studio.example";

	/*** Milliseconds between cross promotion updates*/ 
	public static final long DELAY_BETWEEN_CROSS_APP_RETRY = 1000*60*60*24;//24 hours

	/**Maximum time available for every question on every level (in miliseconds)**/
	public static final int MAXIMUM_TIME_TO_ANSWER = 20000;
	/**Maximum score for each question the user can achieve**/
	public static final int MAXIMUM_SCORE_BY_QUESTION = 200;
	/**Maximum percentage in multiplier**/
	public static final int MAXIMUM_MULTIPLIER_PERCENTAGE = 63;

	/**
	 * 5000 ms is a quarter of the 20000 ms answer time.
	 */
	public static final int DURATION_BONUS_TIME = 5000;

	/**GLOBAL DURATION TO OTHERS ANIMATIONS**/
	public static final long TIME_SECOND = 1000;

	/**
	 * 2 × 1000 = 2000 ms.
	 */
	public static final long DURATION_CHANGE_SCREEN_ANIMATION = TIME_SECOND*2;
	/**
	 * The cast truncates the double product; 1000 × 1.4 gives 1400 ms.
	 */
	public static final long DURATION_POINT_ANIMATION_MOVE = (long) (TIME_SECOND*1.4);
	/**
	 * 1000 / 5 = 200 ms, integer division.
	 */
	public static final long DURATION_POINT_ANIMATION_ROTATION = TIME_SECOND/5;
	/**
	 * 1000 / 2 = 500 ms.
	 */
	public static final long DURATION_QUESTION_ANIMATION_DELAY = TIME_SECOND/2;
	public static final long DURATION_ANSWER_ANIMATION = 100;
	public static final long DURATION_SCREEN_FADE_OUT_ANIMATION = TIME_SECOND/2;

	public static final String PREF_DID_CHECK_STATS = "pref_did_check_stats";

	public static final String STRING_REPLACE_FORMAT = "&#NUM#&";
	/**
	 * Contains the STRING_REPLACE_FORMAT token, so changing that token changes what must be
	 * replaced here.
	 */
	public static final String FACEBOOK_USER_PHOTO_URL = "http://graph.facebook.com/"+STRING_REPLACE_FORMAT+"/picture?type=large";

	public static final String JSON_KEY_PASSWORD = "Password";
	public static final String JSON_KEY_USERNAME = "Username";
	public static final String JSON_KEY_ERROR_CODE = "CodigoErro";
	public static final String JSON_KEY_IS_NEW = "isNew";
	public static final String JSON_KEY_VERSION = "Versao";
	public static final String JSON_KEY_VERSION_CROSSPROMOTION = "VersaoRSS";
	public static final String JSON_KEY_RANKING = "Ranking";
	public static final String JSON_KEY_RANKING_TOP = "Top";
	public static final String JSON_KEY_USER = "Utilizador";
	public static final String JSON_KEY_RANKING_REST = "Resto";
	public static final String JSON_KEY_RANKING_GLOBAL_ARRAYS = "Global";
	public static final String JSON_KEY_RANKING_FRIENDS_ARRAYS = "AmigosTopAndRest";
	public static final String JSON_KEY_RANKING_FRIENDS = "Amigos";
	public static final String JSON_KEY_ID_FACEBOOK = "idFacebook";
	public static final String JSON_KEY_ID = "ID";
	public static final String JSON_KEY_NAME = "Nome";
	/**
	 * Same value as JSON_KEY_QUESTION_ID; editing one does not update the other.
	 */
	public static final String JSON_KEY_ID_MIN = "id";
	public static final String JSON_KEY_IS_PREMIUM = "IsPremium";
	public static final String JSON_KEY_POSITION = "Posicao";
	public static final String JSON_KEY_POSITION_FRIENDS = "PosicaoAmigos";
	public static final String JSON_KEY_POSITION_GLOBAL = "PosicaoGlobal";
	public static final String JSON_KEY_PHOTO = "Foto";
	/**
	 * Same value as JSON_KEY_STATS_TOTAL_POINTS.
	 */
	public static final String JSON_KEY_POINTS = "Pontos";

	/**STATS JSON**/
	public static final String JSON_KEY_STATS_GAME_POINTS = "PontosJogo";
	public static final String JSON_KEY_STATS_QUESTIONS_RIGHT = "Certas";
	public static final String JSON_KEY_STATS_GAMES = "Jogos";
	public static final String JSON_KEY_STATS_QUESTIONS = "Perguntas";
	public static final String JSON_KEY_STATS_TOTAL_POINTS = "Pontos";
	public static final String JSON_KEY_STATS_QUESTION_POINTS = "PontosPergunta";
	public static final String JSON_KEY_STATS_SERIE = "Serie";

	public static final String JSON_KEY_STATS_MULTIPLAYER_WINS = "MultiplayerVitorias";
	public static final String JSON_KEY_STATS_MULTIPLAYER_DRAWS = "MultiplayerEmpates";
	public static final String JSON_KEY_STATS_MULTIPLAYER_LOSSES = "MultiplayerDerrotas";

	/**GLOBAL VARIABLES FOR IMAGES PARSE FOR DATABASE**/
	public static final String JSON_KEY_QUESTION_URL = "url";

	public static final String JSON_KEY_QUESTION = "Pergunta";
	public static final String JSON_KEY_CODIGO = "Codigo";
	public static final String JSON_KEY_QUESTION_ID = "id";
	public static final String JSON_KEY_IMAGES_ARRAY = "Imagens";
	public static final String JSON_KEY_TOTAL_USERS = "TotalUsers";


	public static final int DAYS_BETWEEN_UPDATES = 5;

	public static final String FOLDER_IMAGES_FOR_QUESTIONS = "question_imgs";

	/**Time in ms for each update on progress bar during question**/
	public static final long TIME_PROGRESS_BAR_UPDATE = 50;

	/**Vibration timings in ms**/
	public static final long VIBRATION_DELAY = 500;
	public static final long VIBRATION_DURATION = 500;
	/**
	 * A wrong answer vibrates for 1000 ms, twice the normal 500 ms.
	 */
	public static final long VIBRATION_DURATION_WRONG = 1000;



}
