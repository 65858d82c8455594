/*
 * Runs Facebook login by two separate paths and reports the outcome as a boolean to an
 * IFacebookLoginDelegate. The instance path uses a CallbackManager built in onCreate and the
 * delegate given to the constructor. The static path, login, uses a CallbackManager created when
 * the class loads and the delegate passed to the latest login call. On either path the host
 * activity must forward onActivityResult to the matching manager, or no callback fires. A
 * successful login fetches the user's graph profile, stores the email in App.DB(), waits until
 * Profile is loaded, and then reports true; cancel, error or a failed graph response reports
 * false.
 */
package com.synotor.trivial.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IFacebookLoginDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {

	/**
	 * Receives login and friends results for the instance path; onDestroy clears it, and every
	 * report checks for null, so late results are dropped.
	 */
	private IFacebookLoginDelegate _delegate;
	/**
	 * Null until onCreate runs and again after onDestroy; onActivityResult on a null manager
	 * throws, and that exception is caught and printed.
	 */
	private CallbackManager _callbackManager;
	/**
	 * Created once, when the class loads, and shared by every static login call; it is never
	 * reset.
	 */
	private static CallbackManager _staticCallbackManager;
	/**
	 * Each call to login replaces it, so only the latest caller gets the result.
	 */
	private static IFacebookLoginDelegate _staticDelegate;
	
	static {
		_staticCallbackManager = CallbackManager.Factory.create();
	}

	public FacebookManager(IFacebookLoginDelegate delegate) {
		this._delegate = delegate;
	}

	public void onCreate() {
		this.onCreate(null);
	}

	/**
	 * Must run before setLoginButton or openSession, because both register callbacks against
	 * _callbackManager. A null button is allowed and only creates the manager.
	 */
	public void onCreate(LoginButton loginButton) {
		try {
			this._callbackManager = CallbackManager.Factory.create();
			setLoginButton(loginButton);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onDestroy() {
		this._callbackManager = null;
		this._delegate = null;
	}
	
	/**
	 * Call this from the host Activity's onActivityResult; the Facebook login result reaches
	 * LoginFacebookCallback only through this forwarding.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			_callbackManager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Used to Set the Facebook Login Button
	public void setLoginButton(LoginButton loginButton) {
		if (loginButton != null) {
			try {
				setButtonPermissions(loginButton);
				loginButton.registerCallback(_callbackManager, new LoginFacebookCallback());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks for the same three read permissions that openSession and login request.
	 */
	public void setButtonPermissions(LoginButton loginButton) {
		loginButton.setReadPermissions("public_profile", "email", "user_friends");
	}
	
	/**
	 * LoginManager is a shared singleton that login also uses, so results are tied to this
	 * instance's manager only while the activity forwards results to it.
	 */
	public void openSession(Activity activity) {
		List<String> readPermissions = new ArrayList<>();
		readPermissions.add("public_profile");
		readPermissions.add("user_friends");
		readPermissions.add("email");
		
		LoginManager.getInstance().registerCallback(_callbackManager, new LoginFacebookCallback());
		LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
	}

	/**
	 * Uses the current access token and passes the raw JSON array to the delegate unchanged; the
	 * limit of 5000 asks for that many friends in one page.
	 */
	public void getFriends() {
		GraphRequest request = GraphRequest.newMyFriendsRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {

					@Override
					public void onCompleted(JSONArray userArray,
							GraphResponse response) {

						if (_delegate != null) {
							_delegate.onFacebookFriendsResult(userArray);
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putInt("limit", 5000);
		request.setParameters(parameters);
		request.executeAsync();

	}

	
	/**
	 * Static counterpart of openSession plus LoginFacebookCallback, for callers without a
	 * FacebookManager instance; results must be forwarded through onStaticActivityResult.
	 */
	public static void login(Activity activity, IFacebookLoginDelegate delegate) {
		_staticDelegate = delegate;
		
		List<String> readPermissions = new ArrayList<>();
		readPermissions.add("public_profile");
		readPermissions.add("user_friends");
		readPermissions.add("email");
		
		LoginManager.getInstance().registerCallback(_staticCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onError(FacebookException exception) {
				showErrorMessage();
			}

			@Override
			public void onCancel() {
				showErrorMessage();
			}

			@Override
			public void onSuccess(LoginResult result) {
				GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), 
						new GraphRequest.GraphJSONObjectCallback() {
							public void onCompleted(JSONObject user, GraphResponse response) {
								// A missing user or any graph error counts as a failed login.
								if (user != null && response.getError() == null) {
									// Starts as an empty string, so an absent or unreadable email
									// field stores "" and overwrites any email saved earlier.
									String email = "";
									if (user.has("email")) {
										try {
											email = user.getString("email");
											if (email == null) {
												email = "";
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									App.DB().insertValue(email, "db_field_user_email");
									// The profile can still be loading right after login; the
									// delegate hears true only once Profile.getCurrentProfile() is
									// non-null.
									if (Profile.getCurrentProfile() == null) {
										AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {


											@Override
											protected String doInBackground(String... params) {
												// Wait until the profile has been loaded
												synchronized(this) {
													// Polls every 100 ms on a pool thread with no time
													// limit. wait needs the monitor of this, which is
													// why the loop sits inside synchronized(this).
													while (Profile.getCurrentProfile()==null) {
														try {
															this.wait(100);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
													}
												}
												return null;
											}

											@Override
											protected void onPostExecute(String result) {
												// onPostExecute runs on the main thread and reads
												// the static delegate at that moment, so a login
												// call made during the wait redirects the result.
												if (_staticDelegate != null) {
													_staticDelegate.onFacebookLoginResult(true);
												}
											}

										
										};
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										if (_staticDelegate != null) {
											_staticDelegate.onFacebookLoginResult(true);
										}
									}
								} else {
									if (_staticDelegate != null) {
										_staticDelegate.onFacebookLoginResult(false);
									}
								}
							}
						}).executeAsync();
			}
			
			// Cancel and error both end here and report false; an exception thrown by the delegate
			// is caught so it cannot escape the SDK callback.
			private void showErrorMessage() {
				if (_staticDelegate != null) {
					try {
						_staticDelegate.onFacebookLoginResult(false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
	}
	
	/**
	 * Call this from the host Activity's onActivityResult when login was used.
	 */
	public static void onStaticActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (_staticCallbackManager != null) {
				_staticCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * An inner (non-static) class, so it reads the enclosing instance's _delegate at each
	 * callback; the flow matches the static login callback.
	 */
	private class LoginFacebookCallback implements FacebookCallback<LoginResult> {

		@Override
		public void onError(FacebookException exception) {
			showErrorMessage();
		}

		@Override
		public void onCancel() {
			showErrorMessage();
		}

		@Override
		public void onSuccess(LoginResult result) {
			GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), 
					new GraphRequest.GraphJSONObjectCallback() {
						public void onCompleted(JSONObject user, GraphResponse response) {
							if (user != null && response.getError() == null) {
								String email = "";
								if (user.has("email")) {
									try {
										email = user.getString("email");
										if (email == null) {
											email = "";
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								App.DB().insertValue(email, "db_field_user_email");
								if (Profile.getCurrentProfile() == null) {
									AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {


										@Override
										protected String doInBackground(String... params) {
											// Wait until the profile has been loaded
											synchronized(this) {
												while (Profile.getCurrentProfile()==null) {
													try {
														this.wait(100);
													} catch (Exception ex) {
														ex.printStackTrace();
													}
												}
											}
											return null;
										}

										@Override
										protected void onPostExecute(String result) {
											// Reads _delegate after the profile wait, so onDestroy
											// during the wait suppresses the report.
											if (_delegate != null) {
												_delegate.onFacebookLoginResult(true);
											}
										}

									
									};
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									if (_delegate != null) {
										_delegate.onFacebookLoginResult(true);
									}
								}
							} else {
								if (_delegate != null) {
									_delegate.onFacebookLoginResult(false);
								}
							}
						}
					}).executeAsync();
		}
		
		private void showErrorMessage() {
			if (_delegate != null) {
				try {
					_delegate.onFacebookLoginResult(false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
}
