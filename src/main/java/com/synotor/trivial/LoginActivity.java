/*
 * Logs the user in either with a typed username and password or through Facebook, and both paths
 * end in a LoginTask that reports back through onTaskFinished. A FacebookManager is bound in
 * onCreate to the SDK LoginButton. It receives every activity result and is released in onDestroy.
 * When App.didComeFromSignUpSuccessfully is true, onResume fills in the stored credentials and
 * submits them once. The login button stays disabled while a request is pending.
 */
package com.synotor.trivial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IFacebookLoginDelegate;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.task.LoginTask;
import com.synotor.trivial.utils.FacebookManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends SuperActivity implements View.OnClickListener, ISyncTaskDelegate, IFacebookLoginDelegate {

	// Facebook Manager
	FacebookManager _facebookManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Utils.setMainImageSize(R.id.img_logoApp, this);
		
		// Runs before onResume, so when a Facebook id is stored it consumes the sign-up flag and
		// the automatic credential login in onResume is skipped.
		facebookFailSafe();
		
		setListeners();
		
		// onActivityResult and onDestroy dereference this field without a null check, so it must
		// be assigned here before either can run.
		_facebookManager = new FacebookManager(this);
		_facebookManager.onCreate((LoginButton)findViewById(R.id.btn_loginFacebook));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is cleared before acting, so the automatic login happens at most once each time
		// it is set, even if the activity resumes again.
		if (App.didComeFromSignUpSuccessfully) {
			App.didComeFromSignUpSuccessfully = false;
			
			Bundle login = App.DB().getValues(new String[] {"Username", "Password"});
			String username = login.getString("Username");
			String password = login.getString("Password");
			if (!Utils.isEmptyDB(username) && !Utils.isEmptyDB(password)) {
			
				((EditText)findViewById(R.id.txt_username)).setText(username);
				((EditText)findViewById(R.id.txt_password)).setText(password);
				
				// Passing null is fine because doButtonLogin never reads its View argument.
				doButtonLogin(null);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		_facebookManager.onDestroy();
		_facebookManager = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    _facebookManager.onActivityResult(requestCode, resultCode, data);
	}

	private void facebookFailSafe() {
		if (!Utils.isEmptyDB(App.DB().getValue("idFacebook")) && App.didComeFromSignUpSuccessfully) {
			App.didComeFromSignUpSuccessfully = false;
			// Overwrites the stored Facebook id with an empty string in the same step that
			// consumes the sign-up flag.
			App.DB().insertValue("", "idFacebook");
		}
	}
	
	private void setListeners() {
		findViewById(R.id.btn_loginFacebookCustom).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_registo).setOnClickListener(this);
	} 
	
	public void doButtonLoginFacebook() {
		// Forwards the tap on the custom button to the SDK LoginButton that was registered with
		// the manager in onCreate.
		findViewById(R.id.btn_loginFacebook).performClick();
	}
	
	public void doButtonSignUp(View v) {
		// Go to Fill in the data
		startActivity(new Intent(this, SignUpActivity.class));
	}
	
	public void  doButtonLogin(View v) {
		
		// Disabled first so a second tap cannot start a second LoginTask. Each branch that starts
		// no task re-enables it, and onTaskFinished re-enables it on failure.
		findViewById(R.id.btn_login).setEnabled(false);
		
		EditText txt_username = (EditText)findViewById(R.id.txt_username);
		EditText txt_password = (EditText)findViewById(R.id.txt_password);
		
		String errorString = "";
		
		// Check if everything was filled
		if (Utils.isEmpty(txt_username.getText().toString()) ||
		    Utils.isEmpty(txt_password.getText().toString()))
		    errorString = getString(R.string.registo_preencha_tudo);
		
		// If something was not filled
		if (!errorString.equals("")) {
			findViewById(R.id.btn_login).setEnabled(true);
			
			PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(errorString);
			PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();

					findViewById(R.id.btn_login).setEnabled(true);
				}
			}, PopUp.BUTTON_ONE);
		}
		// If found Connection
		else if (TestConnection.test()) {
			// The third argument is the Facebook id slot and is left empty here.
			// onFacebookLoginResult fills that slot instead and leaves the credentials empty.
			new LoginTask(this).execute(txt_username.getText().toString(), txt_password.getText().toString(), "");
		}
		// If doesn't have Connection
		else {
			findViewById(R.id.btn_login).setEnabled(true);
			
			PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(getString(R.string.erro_necessario_conexao));
			PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
				}
			}, PopUp.BUTTON_ONE);
		}
	}
	
	////////////////////
	//  OnClickListener
	////////////////////
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Botão - Login
			case R.id.btn_login:
				doButtonLogin(v);
				break;
			// Botão - SignUp
			case R.id.btn_registo:
				doButtonSignUp(v);
				break;
			case R.id.btn_loginFacebookCustom:
				doButtonLoginFacebook();
				break;
			}
		}
	}
	
	//////////////////////////
	//ISyncTaskDelegate
	/////////////////////////
	@Override
	public void onTaskFinished(boolean success, JSONObject jObject) {
		if (success) {
			// On success the activity just finishes, handing control back to the screen that
			// opened it.
			finish();
		} else {
			// Failure only re-enables the button so the user can retry with the same fields.
			findViewById(R.id.btn_login).setEnabled(true);
		}
	}


	@Override
	public void onFacebookFriendsResult(JSONArray jsonArray) {
	}

	@Override
	public void onFacebookLoginResult(boolean success) {
		if (success) {
			Profile user = Profile.getCurrentProfile();
			// The Profile object is passed after its id so the task gets both the id and the full
			// profile.
			new LoginTask(this).execute("", "", user.getId(), user);
		} else {
			PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
			PopUp.setMessage(getString(R.string.erro_geral));
			PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.hide();
				}
			}, PopUp.BUTTON_ONE);
		}
	}
}
