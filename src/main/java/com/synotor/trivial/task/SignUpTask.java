/*
 * Sends a registration request off the UI thread behind a cancelable progress dialog and reports
 * the result once to an ISyncTaskDelegate. doInBackground sends the three string parameters with a
 * fixed registration flag. updateStats stores the returned account fields locally when CodigoErro
 * is 1. onPostExecute then either hands the response to the delegate or shows an error popup.
 * CodigoErro 2 gets its own existing-username message; every other non-success code gets the
 * general error.
 */
package com.synotor.trivial.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.utils.ExternalAccess;
import com.synotor.trivial.utils.PopUp;

import org.json.JSONObject;

public class SignUpTask extends AsyncTask<String, Integer, JSONObject> {

    ProgressDialog pd;

    ISyncTaskDelegate _delegate;

    public SignUpTask(ISyncTaskDelegate delegate)
    {
        super();

        _delegate = delegate;
    }


    /**
     * Replaces any existing dialog. Cancelling it cancels the task, notifies the delegate of
     * failure directly and clears the delegate, so the later finishTask call from onCancelled
     * reports nothing more.
     */
    private void showProgressDialog()
    {
        hideProgressDialog();

        try
        {
            if(pd == null)
            {
                pd = new ProgressDialog(this._delegate.getContext());
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SignUpTask.this.cancel(true);
                        SignUpTask.this._delegate.onTaskFinished(false, null);
                        SignUpTask.this._delegate = null;
                    }
                });
                pd.setMessage(App.getMyString(R.string.a_enviar));
            }

            pd.show();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    private void hideProgressDialog()
    {
        try{
            if(pd != null)
            {
                pd.dismiss();
            }
        }
        catch(Exception ex)
        {

        }

        pd = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        showProgressDialog();
    }

    /**
     * On CodigoErro 1, saves the account fields in one insert, then separately writes the Codigo
     * value under the same Password key. Each insert ignores its own failure, and the response is
     * returned unchanged either way.
     */
    protected JSONObject updateStats(JSONObject jRes)
    {
        try {
            if (jRes.getInt("CodigoErro") == 1) {

                try {

                    App.DB().insertValues(
                            new String[]{"idUtilizador", "nomeUtilizador", "idFacebook", "Username", "Password", "IsPremium"},
                            new String[]{jRes.getString("ID"), jRes.getString("Nome"), jRes.getString("Facebook"), jRes.getString("Username"), jRes.getString("Password"), jRes.getString("IsPremium")});

                } catch (Exception ex1) {

                }

                try {
                    App.DB().insertValues(
                            new String[]{"Password"},
                            new String[]{jRes.getString("Codigo")});
                } catch (Exception ex4) {

                }
            }
        }catch(Exception ex)
        {

        }

        return jRes;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jRes;

        // The parameters are used in order as the idn, idu and idp fields, and idreg is always 1.
        jRes = ExternalAccess.sendData("insertUtilizador",
                new String[]{"idn", "idu", "idp", "idreg"},
                new String[]{params[0], params[1], params[2], "1"});

        return updateStats(jRes);
    }

    @Override
    protected void onCancelled() {
        hideProgressDialog();

        this.finishTask(false, null);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        hideProgressDialog();

        int cError = 0;

        try
        {
            // A null result or a missing code leaves 0, which shows the general error.
            cError = result.getInt("CodigoErro");
        }catch(Exception e)
        {

        }

        String sError = "";

        switch (cError)
        {
            case 1:
                this.finishTask(true, result);
                return;
            case 2:
                sError = App.getMyString(R.string.erro_username_existe);
                break;
            default:
                sError = App.getMyString(R.string.erro_geral);
                break;
        }

        PopUp.show(this._delegate.getContext(), PopUp.POPUP_ONE_BUTTON);
        PopUp.setMessage(sError);
        PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUp.hide();

                SignUpTask.this.finishTask(false, null);
            }
        }, PopUp.BUTTON_ONE);

    }

    /**
     * The delegate is used at most once and then dropped, so the popup button and onCancelled
     * cannot report twice.
     */
    private void finishTask(boolean bResult, JSONObject jResult)
    {
        if(_delegate != null)
        {
            try {
                this._delegate.onTaskFinished(bResult, jResult);
            }catch(Exception e)
            {

            }

            this._delegate = null;
        }

    }
}
