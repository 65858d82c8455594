/*
 * Holds the current game's state in static fields: the question list, per-question score strings,
 * the current index and the score. initGame resets stats, loads fresh questions from App.DB() for
 * the chosen categories, preloads full-screen ads for non-premium users, and opens
 * QuestionActivity only when the expected number of questions came back. endTheGame hands
 * questions and scores to MultiplayerManager in multiplayer mode, then stealGame saves the game as
 * a Parse "WorldGames" object. The file also maps category ids to icons, titles, circles and
 * colours, and stores the game mode.
 */
package com.synotor.trivial.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseObject;
import com.synotor.trivial.QuestionActivity;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.objetos.Question;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameManager {
	
	/**
	 * Index-aligned with QuestionScore: entry i of each belongs to the same question, and
	 * endTheGame and stealGame read them in this way.
	 */
	public static ArrayList<Question> Questions = null;
	/**
	 * Scores are kept as strings and parsed to int on save; the list is recreated empty whenever
	 * Questions is reloaded.
	 */
	public static ArrayList<String> QuestionScore = null;
	/**
	 * getCurrentQuestion returns null when this is past the end of Questions.
	 */
	public static int CurrentQuestionIndex;
	public static String CurrentScore;
	public static boolean hasExtraSeconds = false;
	
	public static void initGame(Activity activity, int[] categorias){
		
		WMAnalyticsManager.sendEvent("Novo Jogo",null,null);
		Stats.resetGameScore();
		
		Questions = null;
		getQuestions(true, categorias);
		
		// The ad manager's premium flag is synced before deciding whether to load ads.
		WMAdManager.isPremium = InApp.isPremium();
		if(!InApp.isPremium()){
			WMAdManager.loadFullScreenAds(activity,WMSuperAd.WMAdsLocation.FullScreenDefault);	
		}
		
		// A list of any other size starts nothing, and the caller gets no signal.
		if(Questions != null && Questions.size() == Constants.NUMBER_OF_QUESTIONS){
			CurrentQuestionIndex = 0;
			CurrentScore = "0";
			Intent questionActivity = new Intent(activity, QuestionActivity.class);
			activity.startActivity(questionActivity);
		}
		
		
		
	}
	
	public static ArrayList<Question> getQuestions(boolean isNew, int[] categorias){
		// isNew forces a reload; otherwise the cached list is reused unless it is null or empty.
		// Any reload also resets QuestionScore.
		if(isNew || Questions == null || Questions.size() == 0){
			Questions = App.DB().getQuestions(categorias);
			QuestionScore = new ArrayList<String>();
		}
		return Questions;
	}

	public static Question getCurrentQuestion(){
		if (Questions == null || Questions.size() <= CurrentQuestionIndex) return null;
		return Questions.get(CurrentQuestionIndex);
	}
	
	/**
	 * Only the question changes; a score already added for this index stays in QuestionScore.
	 */
	public static void replaceQuestion(){
		Question temp = App.DB().getQuestionNotIn(Questions);
		Questions.set(CurrentQuestionIndex, temp);
	}
	
	/**
	 * Appends, so calls must follow question order to keep score i matched with question i.
	 */
	public static void addScoreForQuestion(String score){
		if(QuestionScore != null){
			QuestionScore.add(score);
		}
	}
	
	/**
	 * QuestionScore must hold a parseable entry for every question; otherwise get or parseInt
	 * throws here, before stealGame runs.
	 */
	public static void endTheGame(){

		if(getGameMode().equals("multiplayer")){
			MultiplayerManager.setQuestions(Questions);
			int i = 0;
			for (Question q : Questions) {
				MultiplayerManager.setQuestionWithIDAndScore(q.MPID, Integer.parseInt(QuestionScore.get(i)));
				i++;
			}	
		}
		stealGame();
	}
	
	public static void stealGame() {
			
		// All five keys are read in one DB call.
		Bundle data = App.DB().getValues(new String[] {"CategoriaSelecionada", "idUtilizador", "nomeUtilizador", "PontosJogoAtual", "idFacebook"});
		String userId = data.getString("idUtilizador");
		int idUser = 0;
		String userName = "";
		String userProfileImg = "";
		if (!Utils.isEmptyDB(userId)) {
			idUser = Integer.parseInt(data.getString("idUtilizador", Constants.DEFAULT_USER_ID));
			userName = data.getString("nomeUtilizador");
		}
		// An id of -1000 counts as no user, like any id below 1, and then nothing is saved.
		if (idUser == -1000) idUser = 0;
		if (idUser < 1) return;
		
		// A player without a stored name gets a random multiplayer name.
		if (Utils.isEmptyDB(userName)) {
			userName = MultiplayerManager.getRandomPlayerName();
		}
		
		String facebookID = data.getString("idFacebook", "");
		// The Facebook id replaces the placeholder token in the picture URL template; without an
		// id the photo stays "".
		if (!Utils.isEmptyDB(facebookID))
			userProfileImg = "http://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", facebookID);
		
		
			
			// Any exception in building or queuing the object is swallowed, so the game is
			// silently not saved.
			try {
				JSONArray questions = new JSONArray();
				JSONObject scores = new JSONObject();
				
				int i= 0;
				for (Question q : Questions) {
					questions.put(q.MPID);
					scores.put("" + q.MPID, Integer.parseInt(QuestionScore.get(i)));
					i++;
				}	
				// A missing category is stored as -1, and a missing current score as 0.
				int category = Integer.parseInt(data.getString("CategoriaSelecionada", "-1"));
				
				int score = data.get("PontosJogoAtual") != null ? Integer.parseInt(data.get("PontosJogoAtual").toString()) : 0;
				
				JSONObject player1 = new JSONObject();
				player1.put("name", userName);
				player1.put("photo", userProfileImg);
				player1.put("score", score);
				player1.put("id", idUser);
				
				// For example, a question with MPID 42 and score "10" adds 42 to questions and
				// "42":10 to the player1 map.
				JSONObject dic = new JSONObject();
				dic.put("questions",questions);
				dic.put("player1",scores);
				dic.put("category", category);

				// saveEventually queues the save until a connection is available. The user id is
				// stored both inside player1 and as top-level player1ID, and numberOfUsages starts
				// at 0.
				ParseObject game = new ParseObject("WorldGames");
				game.put("player1",player1);
				game.put("player1ID",idUser);
				game.put("value",dic);
				game.put("numberOfUsages",0);
				game.put("category",category);
				
				
				game.saveEventually();
				
			} catch (Exception ex) {
			}
		}
	
	/**
	 * A non-numeric string throws NumberFormatException.
	 */
	public static int getImageForCategory(String category) {
		return getImageForCategory(Integer.parseInt(category));
	}
	/**
	 * An unknown id falls to the "todas" icon. The same case list appears in the next three
	 * methods, so a new category must be added to all four.
	 */
	public static int getImageForCategory(int category) {
		int resID;
		switch (category) {
			case Stats.CATEGORY_AGGREGATED:
				resID = R.drawable.icn_cat_acumulado;
				break;
			
			case Stats.CATEGORY_GEOGRAPHY:
				resID = R.drawable.icn_cat_geografia;
				break;
			case Stats.CATEGORY_ENTERTAINMENT:
				resID = R.drawable.icn_cat_entretenimento;
				break;
			case Stats.CATEGORY_HISTORY:
				resID = R.drawable.icn_cat_historia;
				break;
			case Stats.CATEGORY_ART_AND_LITERATURE:
				resID = R.drawable.icn_cat_arte;
				break;
			case Stats.CATEGORY_SCIENTE_AND_NATURE:
				resID = R.drawable.icn_cat_ciencia;
				break;
			case Stats.CATEGORY_SPORTS_AND_LEISURE:
				resID = R.drawable.icn_cat_desporto;
				break;
			default:
				resID = R.drawable.icn_cat_todas;
				break;
		}
		return resID;
	}
	public static String getTitleForCategory(int category) {
		int resID;
		switch (category) {
			case Stats.CATEGORY_AGGREGATED:
				resID = R.string.categoria_acumulado;
				break;
			
			case Stats.CATEGORY_GEOGRAPHY:
				resID = R.string.categoria_geografia;
				break;
			case Stats.CATEGORY_ENTERTAINMENT:
				resID = R.string.categoria_entretenimento;
				break;
			case Stats.CATEGORY_HISTORY:
				resID = R.string.categoria_historia;
				break;
			case Stats.CATEGORY_ART_AND_LITERATURE:
				resID = R.string.categoria_arte_literatura;
				break;
			case Stats.CATEGORY_SCIENTE_AND_NATURE:
				resID = R.string.categoria_ciencia_natureza;
				break;
			case Stats.CATEGORY_SPORTS_AND_LEISURE:
				resID = R.string.categoria_desporto_lazer;
				break;
			default:
				resID = R.string.categoria_todas;
				break;
		}
		return App.getMyString(resID);
	}
	public static int getBackgroundForCategory(int category) {
		int resID;
		switch (category) {
			case Stats.CATEGORY_AGGREGATED:
				resID = R.drawable.circle_cat_acumulado;
				break;
			
			case Stats.CATEGORY_GEOGRAPHY:
				resID = R.drawable.circle_cat_geografia;
				break;
			case Stats.CATEGORY_ENTERTAINMENT:
				resID = R.drawable.circle_cat_entretenimento;
				break;
			case Stats.CATEGORY_HISTORY:
				resID = R.drawable.circle_cat_historia;
				break;
			case Stats.CATEGORY_ART_AND_LITERATURE:
				resID = R.drawable.circle_cat_arte;
				break;
			case Stats.CATEGORY_SCIENTE_AND_NATURE:
				resID = R.drawable.circle_cat_ciencia;
				break;
			case Stats.CATEGORY_SPORTS_AND_LEISURE:
				resID = R.drawable.circle_cat_desporto;
				break;
			default:
				resID = R.drawable.circle_cat_todas;
				break;
		}
		return resID;
	}
	
	public static int getBackgroundColorForCategory(int category) {
		int resID;
		switch (category) {
			case Stats.CATEGORY_AGGREGATED:
				resID = R.color.cat_acumulado;
				break;
			
			case Stats.CATEGORY_GEOGRAPHY:
				resID = R.color.cat_geografia;
				break;
			case Stats.CATEGORY_ENTERTAINMENT:
				resID = R.color.cat_entretenimento;
				break;
			case Stats.CATEGORY_HISTORY:
				resID = R.color.cat_historia;
				break;
			case Stats.CATEGORY_ART_AND_LITERATURE:
				resID = R.color.cat_arte;
				break;
			case Stats.CATEGORY_SCIENTE_AND_NATURE:
				resID = R.color.cat_ciencia;
				break;
			case Stats.CATEGORY_SPORTS_AND_LEISURE:
				resID = R.color.cat_desporto;
				break;
			default:
				resID = R.color.cat_todas;
				break;
		}
		// getColor resolves the colour resource to its ARGB int value.
		return App.getMyResources().getColor(resID);
	}

	public static String getGameMode() {
		// When nothing is stored, "desafio" is written back as the default, so later reads return
		// it directly.
		String db = App.DB().getValue("ModoJogoSelecionado");
		if (Utils.isEmptyDB(db)) {
			db = "desafio";
			setGameMode(db);
		}
		return db;
	}
	
	public static void setGameMode(String gameMode) {
		App.DB().insertValue(gameMode, "ModoJogoSelecionado");
	}
}
