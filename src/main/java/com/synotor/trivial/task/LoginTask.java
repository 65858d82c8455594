/*
 * Runs a login request off the UI thread while a cancelable progress dialog is shown, then reports
 * the outcome once to an ISyncTaskDelegate. doInBackground either sends the first three parameters
 * directly or, when the second parameter is empty, logs in with the current Facebook SDK profile
 * and sends a registration request if that login fails. updateStats then saves the returned user
 * fields to the local DB and syncs stats. onPostExecute passes CodigoErro 1 straight to the
 * delegate; otherwise it shows an error popup whose button reports failure.
 */
package com.synotor.trivial.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.facebook.Profile;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.InApp;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.Utils;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<Object, Integer, JSONObject> {

    ProgressDialog pd;

    /**
     * Receives the single outcome and also supplies the Context for the dialog and the popup.
     */
    ISyncTaskDelegate _delegate;

    public LoginTask(ISyncTaskDelegate delegate) {
        super();

        _delegate = delegate;
    }

    /**
     * Dismisses any existing dialog first, so repeated calls do not stack dialogs. Cancelling the
     * dialog cancels the task and reports failure right away.
     */
    private void showProgressDialog() {
        hideProgressDialog();

        try {
            if (pd == null) {
                pd = new ProgressDialog(_delegate.getContext());
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LoginTask.this.cancel(true);
                        finishTask(false, null);
                    }
                });
                pd.setMessage(App.getMyString(R.string.login));
            }

            pd.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Failures to dismiss are ignored and the reference is always cleared, so the next show builds
     * a new dialog.
     */
    private void hideProgressDialog() {
        try {
            if (pd != null) {
                pd.dismiss();
            }
        } catch (Exception ex) {
        }

        pd = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        showProgressDialog();
    }

    /**
     * Acts only when CodigoErro is 1. It saves the user fields, then, if the returned ID is not
     * empty, replaces the response with the second element returned by syncUserStats. Each step
     * swallows its own failures. onPostExecute reads CodigoErro from whatever this returns, so
     * success is reported only if that value carries code 1.
     */
    protected JSONObject updateStats(JSONObject jRes) {
        try {
            if (jRes.getInt("CodigoErro") == 1) {
                String ID = "";

                try {
                    App.DB().insertValues(
                            new String[] { "idUtilizador", "nomeUtilizador", "idFacebook", "Username", "IsPremium" },
                            new String[] { jRes.getString("ID"), jRes.getString("Nome"), jRes.getString("Facebook"), jRes.getString("Username"), jRes.getString("IsPremium") });
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                // Do sync of user stats
                try {
                    ID = jRes.getString("ID");
                    if (!Utils.isEmptyDB(ID)) {
                        SyncUserTask sut = new SyncUserTask();
                        jRes = (JSONObject) sut.syncUserStats()[1];
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception ex2) {

        }

        return jRes;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        JSONObject jRes;

        // A non-empty second parameter selects the direct login. An empty one selects the profile
        // path, which reads params[3] as a Profile and, if present, params[4] as an extra value.
        if (!"".equals(params[1])) {
            jRes = ExternalAccess.sendData("login", new String[] { "idu", "idp", "idf", "idisp" }, new String[] { params[0].toString(), params[1].toString(), params[2].toString(), InApp.isPremium() ? "sim" : "nao" });
        } else {
            Profile user = (Profile) params[3];

            if (user == null) {
                synchronized (this) {
                    // Polls every 300 ms; the loop exits only when a profile exists or the task
                    // has been cancelled.
                    while (Profile.getCurrentProfile() == null && !isCancelled()) {
                        try {
                            wait(300L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                user = Profile.getCurrentProfile();
                if (user == null) {
                    return null;
                }
            }

            // The e-mail stored in the local DB is sent with both the login request and the
            // registration request.
            String userEmail = App.DB().getValue("db_field_user_email");

            jRes = ExternalAccess.sendData("login", new String[] { "idu", "idp", "idf", "idem", "idid" },
                    new String[] { "", "", user.getId(), userEmail, params.length > 4 && params[4] != "" ? "" + params[4] : "" });

            try {
                // Any CodigoErro other than 1 triggers account creation with the profile's name,
                // ID and picture URL, and that response replaces the login response.
                if (!jRes.getString("CodigoErro").equals("1")) {
                    jRes = ExternalAccess.sendData("insertUtilizador", new String[] { "idn", "idf", "idft", "idem", "idisp" },
                            new String[] { user.getName(), user.getId(), "http://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", user.getId()), userEmail, InApp.isPremium() ? "sim" : "nao" });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Cleared after either request path, before the response is processed.
        App.didComeFromSignUpSuccessfully = false;

        return updateStats(jRes);
    }

    @Override
    protected void onCancelled() {
        hideProgressDialog();

        finishTask(false, null);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        hideProgressDialog();

        // A null result or a missing CodigoErro leaves 0, which falls to the general error
        // message.
        int cError = 0;

        try {
            cError = result.getInt("CodigoErro");
        } catch (Exception e) {

        }

        String sError = "";

        switch (cError) {
        case 1:
            finishTask(true, result);
            return;
        case 4:
            sError = App.getMyString(R.string.erro_login_invalido);
            break;
        default:
            sError = App.getMyString(R.string.erro_geral);
            break;
        }

        PopUp.show(_delegate.getContext(), PopUp.POPUP_ONE_BUTTON);
        PopUp.setMessage(sError);
        PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUp.hide();

                finishTask(false, null);
            }
        }, PopUp.BUTTON_ONE);
    }

    /**
     * Reports at most once: the delegate is dropped after the first call, so the cancel listener,
     * onCancelled and the popup button do not report twice.
     */
    private void finishTask(boolean bResult, JSONObject jResult) {
        if (_delegate != null) {
            try {
                _delegate.onTaskFinished(bResult, jResult);
            } catch (Exception e) {

            }

            _delegate = null;
        }
    }
}
