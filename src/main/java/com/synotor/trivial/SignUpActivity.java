/*
 * Shows the registration form and, once its four fields pass local checks and a connection is
 * available, hands name, username and password to SignUpTask. The sign-up button stays disabled
 * for the whole attempt. It is enabled again when an error popup is dismissed or the task reports
 * failure through onTaskFinished. Success sets App.didComeFromSignUpSuccessfully and closes the
 * screen.
 */
package com.synotor.trivial;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.task.SignUpTask;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;

import org.json.JSONObject;

public class SignUpActivity extends SuperActivity implements View.OnClickListener, ISyncTaskDelegate {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_registo);
        Utils.setMainImageSize(R.id.img_logoApp, this);
        this.setListeners();
    }

    private void setListeners() {
        this.findViewById(R.id.btn_registo).setOnClickListener(this);
        this.findViewById(R.id.btn_login).setOnClickListener(this);

    }

    /**
     * Returns to the previous screen instead of starting a new login screen.
     */
    public void doButtonLogin(View v) {
        onBackPressed();
    }

    public void doButtonSignUp(View v) {

        final View btn_signUp = this.findViewById(R.id.btn_registo);
        // Disabled first to block repeated submissions; each path that does not start the task
        // re-enables it from its popup's OK button.
        btn_signUp.setEnabled(false);

        final EditText txt_name = (EditText) this.findViewById(R.id.txt_nome);
        final EditText txt_username = (EditText) this.findViewById(R.id.txt_username);
        final EditText txt_password = (EditText) this.findViewById(R.id.txt_password);
        final EditText txt_confirmPassword = (EditText) this.findViewById(R.id.txt_confirmarPassword);

        String errorString = "";

        // Errors accumulate: any empty field adds the fill-all message, and two non-empty but
        // different passwords add the mismatch message on a new line, so an empty name with
        // passwords "ab" and "ac" shows both.
        if (Utils.isEmpty(txt_name.getText().toString()) || Utils.isEmpty(txt_username.getText().toString()) ||
                Utils.isEmpty(txt_password.getText().toString()) || Utils.isEmpty(txt_confirmPassword.getText().toString())) {
            errorString = getString(R.string.registo_preencha_tudo);
        }

        if (!Utils.isEmpty(txt_password.getText().toString()) && !Utils.isEmpty(txt_confirmPassword.getText().toString())) {
            if (!txt_password.getText().toString().equals(txt_confirmPassword.getText().toString())) {
                errorString += (errorString.equals("") ? "" : "\n") + getString(R.string.registo_passwords_nao_coincidem);
            }
        }

        if (!errorString.equals("")) {
            PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
            PopUp.setMessage(errorString);
            PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                    btn_signUp.setEnabled(true);
                }
            }, PopUp.BUTTON_ONE);
        } else {
            if (TestConnection.test()) {
                // Passes the texts in the order name, username, password; the confirmation field
                // is not sent.
                new SignUpTask(this).execute(txt_name.getText().toString(),
                        txt_username.getText().toString(), txt_password.getText().toString());
            } else {
                PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
                PopUp.setMessage(getString(R.string.erro_necessario_conexao));
                PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopUp.hide();
                        btn_signUp.setEnabled(true);
                    }
                }, PopUp.BUTTON_ONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.btn_registo) {
            doButtonSignUp(v);
        } else if (viewId == R.id.btn_login) {
            doButtonLogin(v);
        }
    }

    @Override
    public void onTaskFinished(boolean success, JSONObject jObject) {
        if (success) {
            // The static flag is set before finish, so it is already true when the previous screen
            // resumes.
            App.didComeFromSignUpSuccessfully = true;
            finish();
        } else {
            this.findViewById(R.id.btn_registo).setEnabled(true);
        }
    }
}
