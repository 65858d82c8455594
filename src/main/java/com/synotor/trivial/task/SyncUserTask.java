/*
 * Reads the user's locally stored online statistics, posts them to the "updateEstatisticas" remote
 * call as comma-separated lists with one entry per mode, and stores the server's reply. On a reply
 * code of 1 it resets the local online counters, saves the returned identity and premium fields,
 * passes the reply to Stats and tags the Parse installation with the player ID. syncUserStats does
 * all the work and can be called directly. Run as an AsyncTask, it runs in doInBackground, and the
 * {success, response} pair goes to the optional delegate on the UI thread.
 */
package com.synotor.trivial.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.parse.ParseInstallation;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.InApp;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.Utils;

import org.json.JSONObject;

public class SyncUserTask extends AsyncTask<String, Integer, Object[]> {

	/**
	 * Optional receiver of the result; when null, onPostExecute drops the result.
	 */
	ISyncTaskDelegate _delegate = null;

	public SyncUserTask() {
		_delegate = null;
	}

	public SyncUserTask(ISyncTaskDelegate delegate) {
		_delegate = delegate;
	}

	/**
	 * Turns any value that Utils.isEmptyDB treats as empty into "0". This keeps every list at
	 * seven numeric slots, so positions never shift.
	 */
	private String setToZero(String value) {
		return Utils.isEmptyDB(value) ? "0" : value;
	}

	/**
	 * Returns {Boolean, JSONObject}. The JSON stays null when the user id is the default, and the
	 * flag stays false unless CodigoErro is 1 and every step before result = true succeeds.
	 */
	public Object[] syncUserStats() {
		boolean result = false;
		JSONObject jo = null;

		// Reads all 50 keys in one call. Each stat family has seven keys with suffixes -1, then 1
		// to 6, and that order fixes the slot order of every list built below.
		Bundle bundle = App.DB().getValues (
				new String[]{ "idUtilizador", // 0
						"TotalPontosOnline-1", "TotalPontosOnline1", "TotalPontosOnline2",
						"TotalPontosOnline3", "TotalPontosOnline4", "TotalPontosOnline5",
						"TotalPontosOnline6", // 1-7

						"RecordPontosPergunta-1", "RecordPontosPergunta1", "RecordPontosPergunta2",
						"RecordPontosPergunta3", "RecordPontosPergunta4", "RecordPontosPergunta5",
						"RecordPontosPergunta6", // 8-14

						"RecordPontosJogo-1", "RecordPontosJogo1", "RecordPontosJogo2",
						"RecordPontosJogo3", "RecordPontosJogo4", "RecordPontosJogo5",
						"RecordPontosJogo6", // 15-21

						"TotalPerguntasOnline-1", "TotalPerguntasOnline1", "TotalPerguntasOnline2",
						"TotalPerguntasOnline3", "TotalPerguntasOnline4", "TotalPerguntasOnline5",
						"TotalPerguntasOnline6", // 22-28

						"TotalPerguntasCertoOnline-1", "TotalPerguntasCertoOnline1", "TotalPerguntasCertoOnline2",
						"TotalPerguntasCertoOnline3", "TotalPerguntasCertoOnline4",
						"TotalPerguntasCertoOnline5", "TotalPerguntasCertoOnline6", // 29-35

						"MelhorSerie-1", "MelhorSerie1", "MelhorSerie2",
						"MelhorSerie3", "MelhorSerie4", "MelhorSerie5",
						"MelhorSerie6", // 36-42

						"TotalJogosOnline-1", "TotalJogosOnline1", "TotalJogosOnline2", "TotalJogosOnline3",
						"TotalJogosOnline4", "TotalJogosOnline5", "TotalJogosOnline6" // 43-49
				});

		String idid = bundle.getString("idUtilizador");

		// A missing id falls back to DEFAULT_USER_ID, and the check below then skips the upload
		// entirely, so nothing is sent until the user has an id of their own.
		if(Utils.isEmptyDB(idid))
			idid=Constants.DEFAULT_USER_ID;

		// Each list joins its seven values in suffix order. For example, stored totals of empty,
		// "120", "30", empty, empty, empty, "5" become "0,120,30,0,0,0,5".
		if(!idid.equals(Constants.DEFAULT_USER_ID)) {

			// total points
			String pointTotal = setToZero(bundle.getString("TotalPontosOnline-1")) + "," +
					setToZero(bundle.getString("TotalPontosOnline1")) + "," +
					setToZero(bundle.getString("TotalPontosOnline2")) + "," +
					setToZero(bundle.getString("TotalPontosOnline3")) + "," +
					setToZero(bundle.getString("TotalPontosOnline4")) + "," +
					setToZero(bundle.getString("TotalPontosOnline5")) + "," +
					setToZero(bundle.getString("TotalPontosOnline6"));


			// points per question
			String pointsPerQuestion = setToZero(bundle.getString("RecordPontosPergunta-1")) + "," +
					setToZero(bundle.getString("RecordPontosPergunta1")) + "," +
					setToZero(bundle.getString("RecordPontosPergunta2")) + "," +
					setToZero(bundle.getString("RecordPontosPergunta3")) + "," +
					setToZero(bundle.getString("RecordPontosPergunta4")) + "," +
					setToZero(bundle.getString("RecordPontosPergunta5")) + "," +
					setToZero(bundle.getString("RecordPontosPergunta6"));


			// points per game
			String pointsPerGame = setToZero(bundle.getString("RecordPontosJogo-1")) + "," +
					setToZero(bundle.getString("RecordPontosJogo1")) + "," +
					setToZero(bundle.getString("RecordPontosJogo2")) + "," +
					setToZero(bundle.getString("RecordPontosJogo3")) + "," +
					setToZero(bundle.getString("RecordPontosJogo4")) + "," +
					setToZero(bundle.getString("RecordPontosJogo5")) + "," +
					setToZero(bundle.getString("RecordPontosJogo6"));


			// question total
			String questionTotal = setToZero(bundle.getString("TotalPerguntasOnline-1")) + "," +
					setToZero(bundle.getString("TotalPerguntasOnline1")) + "," +
					setToZero(bundle.getString("TotalPerguntasOnline2")) + "," +
					setToZero(bundle.getString("TotalPerguntasOnline3")) + "," +
					setToZero(bundle.getString("TotalPerguntasOnline4")) + "," +
					setToZero(bundle.getString("TotalPerguntasOnline5")) + "," +
					setToZero(bundle.getString("TotalPerguntasOnline6"));


			// question total with right answer
			String rightQuestionTotal = setToZero(bundle.getString("TotalPerguntasCertoOnline-1")) + "," +
					setToZero(bundle.getString("TotalPerguntasCertoOnline1")) + "," +
					setToZero(bundle.getString("TotalPerguntasCertoOnline2")) + "," +
					setToZero(bundle.getString("TotalPerguntasCertoOnline3")) + "," +
					setToZero(bundle.getString("TotalPerguntasCertoOnline4")) + "," +
					setToZero(bundle.getString("TotalPerguntasCertoOnline5")) + "," +
					setToZero(bundle.getString("TotalPerguntasCertoOnline6"));


			// best serie
			String bestSerie = setToZero(bundle.getString("MelhorSerie-1")) + "," +
					setToZero(bundle.getString("MelhorSerie1")) + "," +
					setToZero(bundle.getString("MelhorSerie2")) + "," +
					setToZero(bundle.getString("MelhorSerie3")) + "," +
					setToZero(bundle.getString("MelhorSerie4")) + "," +
					setToZero(bundle.getString("MelhorSerie5")) + "," +
					setToZero(bundle.getString("MelhorSerie6"));


			// total games
			String totalGames = setToZero(bundle.getString("TotalJogosOnline-1")) + "," +
					setToZero(bundle.getString("TotalJogosOnline1")) + "," +
					setToZero(bundle.getString("TotalJogosOnline2")) + "," +
					setToZero(bundle.getString("TotalJogosOnline3")) + "," +
					setToZero(bundle.getString("TotalJogosOnline4")) + "," +
					setToZero(bundle.getString("TotalJogosOnline5")) + "," +
					setToZero(bundle.getString("TotalJogosOnline6"));


			// go send
			String versionString = "NaN";

			// The version name is best effort: if the package lookup throws, "NaN" is sent, and a
			// null versionName becomes the text "null" through the concatenation.
			try {
				versionString = "" + App.getContext().getPackageManager()
						.getPackageInfo(App.getContext().getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// name of the fields to be sent in the POST
			String[] fields = new String[] { "idid", // id of the user
											"idp", // total points
											"idpp", // points per question
											"idpj", // points per game
											"idtp", // question total
											"idtpc", // right question total
											"idms", // best serie
											"idtj", // total games
											"idisp", // user premium?
											"idplat", // From?
											"idver" }; // version

			// values for those fields
			String[] values = new String[] { 	idid, // id of the user
					pointTotal, // total points
					pointsPerQuestion, // points per question
					pointsPerGame, // points per game
					questionTotal, // question total
					rightQuestionTotal, // right question total
					bestSerie, // best serie
					totalGames, // total games
					InApp.isPremium() ? "sim" : "nao", // user premium?
					"Android", // From
					versionString }; // version

			// fields and values are parallel arrays matched by index, so a new field needs an
			// entry at the same position in both. A null response makes jo.getInt throw, and the
			// catch below absorbs it, leaving result false.
			jo = ExternalAccess.sendData("updateEstatisticas", fields, values);

			try {
				// Only CodigoErro 1 counts as success. Any other code, or a missing key, which
				// makes getInt throw, leaves result false.
				if (jo.getInt("CodigoErro") == 1) {
					// The local online counters are cleared before the server's values are stored.
					// If insertValues or updateInternalStats throws after this, the counters stay
					// cleared and result stays false.
					Stats.resetOnlineStats();
					// The four keys pair by position with the response fields Username, Nome, ID
					// and IsPremium.
					App.DB().insertValues(new String[]{"Username", "nomeUtilizador", "idUtilizador", "IsPremium"},
							new String[]{jo.getString("Username"),
							jo.getString("Nome"),
							jo.getString("ID"),
							jo.getString("IsPremium")});

					Stats.updateInternalStats(jo);
					result = true;

					// Runs after result is already true, so a non-numeric ID makes parseInt throw
					// into the catch but still returns success.
					ParseInstallation.getCurrentInstallation().put("playerID", Integer.parseInt(jo.getString("ID")));
					ParseInstallation.getCurrentInstallation().saveInBackground();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return new Object[]{result, jo};
	}

	@Override
	protected Object[] doInBackground(String... params) {
		// The params are ignored; all input comes from App.DB().
		return syncUserStats();
	}

	@Override
	protected void onPostExecute(Object[] result) {
		// The casts rely on the two-element shape from syncUserStats. Any exception from a bad
		// cast or from the delegate itself is swallowed.
		if(_delegate != null)
			try { _delegate.onTaskFinished((Boolean)result[0], (JSONObject)result[1]); } catch (Exception e) { }
	}
}
