/*
 * Runs the Android sign-in screen for the app's account type, choosing a page from the stored
 * accounts and the user status that `User` reports, and rebuilding the view whenever the page
 * changes. Each page's buttons check the network first, then hand the email or confirmation code
 * to an `AsyncTask`. The task calls `User` in the background and returns its result code as a
 * string. Back on the UI thread, it closes the progress dialog and switches page, shows a message,
 * or finishes with the new account. `onDestroy` and the tasks share the `destroyed` flag and the
 * `progressDialog` field.
 */
package com.fenmeza.app;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.Helper;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Sign-in screen for the "com.fenmeza.app.account" account type. It shows the register,
 * confirmation or unregister page depending on the stored account and user status. Each page is
 * built by replacing the whole content view.
 */
public class AuthenticationActivity extends AccountAuthenticatorActivity {

	/**
	 * Rebound by both the register and confirmation pages each time one of them is built; click
	 * handlers read it only when clicked, so they always see the current page's field.
	 */
	private EditText emailEditText;
	private EditText confirmationEditText;
	
	private Button confirmButton;
	private Button registerButton;
	private Button unregisterButton;
	private ImageView splashViewImage;
	/**
	 * Latest dialog opened by `showProgressDialog`; kept here so `onDestroy` can close whichever
	 * dialog is still showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set only in `onDestroy` and read by the tasks' `onPostExecute` to skip all UI work once the
	 * screen is gone.
	 */
	private boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.d("AuthenticationActivity", "Account Authenticator Created");
		// The first page depends on stored state, so it is chosen here rather than from a fixed
		// layout.
		makeLayout();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Analytics failures are logged and swallowed so they cannot stop the screen from
			// starting.
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			Log.d("AuthenticationActivity", e.getMessage());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			Log.d("AuthenticationActivity", e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		// A task still running finds this screen gone: its dialog is closed here, and the task
		// shows nothing on the closed screen.
		destroyed = true;
		dissmissProgressDialog(progressDialog);
		super.onDestroy();
	}
	
	/**
	 * Sends a registration for one email. On code 0 it shows a notice whose close action switches
	 * to the confirmation page. Code -2 gets the `network_timeout` message, and any other code
	 * gets the general register problem message.
	 */
	private class RegisterUserTask extends AsyncTask<String, Void, String> {

		/**
		 * Always the enclosing activity, since every caller passes `AuthenticationActivity.this`;
		 * the null checks only guard a task built without one.
		 */
		private AuthenticationActivity fActivity = null;
		private ProgressDialog progDailog = null;
		
		public RegisterUserTask(AuthenticationActivity activity) {
			fActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is opened through the activity so it is also stored in the shared field,
			// and is closed by `onDestroy` if the task outlives the screen.
			if (fActivity != null) {
				progDailog = fActivity
						.showProgressDialog(Farsi.Convert(getResources()
								.getString(R.string.register_progressdialog_title)));
			}
		}

		@Override
		protected String doInBackground(String... emails) {
			// Defaults to "-1" so any exception from the `User` call falls into the general
			// failure branch rather than crashing the parse in `onPostExecute`.
			String response = "-1";
			try {
				response = new User(getApplicationContext()).RegisterUser(emails[0]).toString();
			} catch (Exception e) {
				LogToFile.WriteLog(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// onPostExecute runs on the UI thread. Without an activity no dialog was shown, so
			// nothing is dismissed or displayed; a destroyed activity closed its dialog itself.
			if (fActivity != null && !fActivity.destroyed){
				fActivity.dissmissProgressDialog(progDailog);
				// For example, a returned 0 parses to 0 and leads to the confirmation notice; "-1"
				// after an exception reaches the final else.
				if (Integer.parseInt(result) == 0) {
					
					new RightJustifyAlertDialog(fActivity, Farsi.Convert(getResources()
							.getString(R.string.alert_close_button_label)), "",
							Farsi.Convert(getResources().getString(
									R.string.confirmationcode_entering_toast)),
									false, new Runnable() {

										@Override
										public void run() {
											// The page switch waits until the user closes the
											// notice, because the notice's close action is what
											// runs it.
											makeConfirmationPage();

										}
									}, false, null).show();

				} else if (Integer.parseInt(result) == -2) {
					// The application context is used for toasts, so they do not depend on the
					// activity window.
					Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources()
							.getString(R.string.network_timeout)),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources()
							.getString(R.string.register_problem_toast)),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Unregisters a confirmed user from the settings page, passing `true` to `UnregisterUser`; on
	 * success it returns to the register page.
	 */
	private class UnRegisterUserTask extends AsyncTask<String, Void, String> {

		private AuthenticationActivity fActivity = null;
		private ProgressDialog progDailog = null;
		
		public UnRegisterUserTask(AuthenticationActivity activity) {
			fActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fActivity != null) {
				progDailog = fActivity
						.showProgressDialog(Farsi.Convert(getResources()
								.getString(R.string.unregister_progressdialog_title)));
			}
		}

		@Override
		protected String doInBackground(String... emails) {
			String response = "-1";
			try {
				response = new User(getApplicationContext()).UnregisterUser(true).toString();
			} catch (Exception e) {
				LogToFile.WriteLog(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (fActivity != null && !fActivity.destroyed){
				fActivity.dissmissProgressDialog(progDailog);
				// Only code 0 counts as success here; there is no separate timeout branch, unlike
				// registration.
				if (Integer.parseInt(result) == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							Farsi.Convert(getResources().getString(R.string.unregisterd_toast)),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					makeRegisterPage();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources()
							.getString(R.string.unregister_problem_toast)), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Submits the email and confirmation code, passed in that order as the two parameters. On
	 * success it ends the activity with the account details as its result.
	 */
	private class ConfirmUserTask extends AsyncTask<String, Void, String> {

		private AuthenticationActivity fActivity = null;
		private ProgressDialog progDailog = null;
		
		public ConfirmUserTask(AuthenticationActivity activity) {
			fActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fActivity != null) {
				progDailog = fActivity
						.showProgressDialog(Farsi.Convert(getResources()
								.getString(R.string.confirm_progressdialog_title)));
			}
		}

		@Override
		protected String doInBackground(String... confirms) {
			String response = "-1";
			try {
				// `confirms[0]` is the email and `confirms[1]` is the code, matching the array
				// built in the confirm button handler.
				response = new User(getApplicationContext()).ConfirmUser(confirms[0], confirms[1]).toString();
			} catch (Exception e) {
				LogToFile.WriteLog(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (fActivity != null && !fActivity.destroyed) {

				fActivity.dissmissProgressDialog(progDailog);

				if (Integer.parseInt(result) == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources()
							.getString(R.string.confirmed_toast)),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();

					// A fresh `User` is read after confirming, so the email and token placed in
					// the result are the ones the confirmation stored.
					User user = new User(getApplicationContext());
					final Intent intent = new Intent();
					intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, user.getEmail());
					intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.fenmeza.app.account");
					intent.putExtra(AccountManager.KEY_AUTHTOKEN, user.getToken());
					// Hands the bundle to `AccountAuthenticatorActivity`, which passes it to the
					// `AccountManager` caller when the activity finishes; it must come before
					// `finish()`.
					setAccountAuthenticatorResult(intent.getExtras());
					setResult(RESULT_OK, intent);
					finish();
					Log.d("AuthenticationActivity", "Account Authenticator Finish Called");
				} else {
					// A failed confirmation keeps the confirmation page open so the code can be
					// re-entered.
					new RightJustifyAlertDialog(AuthenticationActivity.this, 
							Farsi.Convert(getResources().getString(R.string.alert_close_button_label)), 
							Farsi.Convert(getResources().getString(R.string.error_title_label)),
							Farsi.Convert(getResources().getString(R.string.not_confirmed_toast)),
							false, null, false, null).show();
				}
			}
		}
		
	}
	
	/**
	 * Zero accounts of this type always leads to the register page, whatever status `User` holds;
	 * only when an account exists does the status choose the page.
	 */
	private void makeLayout() {
		AccountManager accountManager = AccountManager.get(getApplicationContext());
		Account[] accounts = accountManager.getAccountsByType("com.fenmeza.app.account");
		if (accounts.length == 0) {
			makeRegisterPage();
		} else {
			User user = new User(getApplicationContext());
			switch (user.userStatus) {
			case Unregisterd:
				makeRegisterPage();
				break;
			case WaitingforConfirmation:
				makeConfirmationPage();
				break;
			case Registerd:
				makeUnregisterPage();
				break;
			default:
				// Any status other than the three handled ones stops the activity from starting.
				throw new IllegalArgumentException( "Problem loading application");
			}
		}
	}
	
	/**
	 * Builds the email entry page; the register button sends the email only when it is non-blank
	 * and the network is reported available.
	 */
	private void makeRegisterPage() {
		
		setContentView(R.layout.activity_register);
		loadAboutUs();
		registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The blank check trims first, so an email of only spaces counts as empty, but the
				// untrimmed text is what gets sent.
				String email = emailEditText.getText().toString();
				if (email.trim().length() == 0) {
					new RightJustifyAlertDialog(AuthenticationActivity.this, 
							Farsi.Convert(getResources().getString(R.string.alert_close_button_label)),
							Farsi.Convert(getResources().getString(R.string.error_title_label)), 
							Farsi.Convert(getResources().getString(R.string.email_blank_error)),
							false, null, false, null).show();
				} else {
					try {
						// When there is no network, `checkInternetConnection` has already shown
						// its own dialog, so nothing more happens here.
						if ( checkInternetConnection() ) {
							RegisterUserTask task = new RegisterUserTask(AuthenticationActivity.this);
							task.execute(new String[] { email });
						}	
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						LogToFile.WriteLog(e);
					}
				}
			}
		});
		// Bound after the listener is set, which is fine because the field is read only inside
		// `onClick`.
		emailEditText = (EditText) findViewById(R.id.editTextEmail);
		registerButton.setText(Farsi.Convert(getResources().getString(R.string.register_label)));
	}

	/**
	 * Each layout includes the logo view, so every page calls this after `setContentView` to make
	 * the logo open the about screen.
	 */
	private void loadAboutUs() {

		splashViewImage = (ImageView) findViewById(R.id.splashlogo);
		splashViewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent aboutIntent = new Intent(AuthenticationActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
			}
		});
	}
	
	/**
	 * Builds the page for a user waiting to confirm, with the stored email prefilled and buttons
	 * to confirm or to cancel the pending registration.
	 */
	private void makeConfirmationPage() {
		setContentView(R.layout.activity_confirm);
		loadAboutUs();
		confirmButton = (Button) findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An all-blank code is rejected locally and never sent.
				String confirmationCode = confirmationEditText.getText().toString();
				if (confirmationCode.trim().length() == 0) {
					
					new RightJustifyAlertDialog(AuthenticationActivity.this, 
							Farsi.Convert(getResources().getString(R.string.alert_close_button_label)),
							Farsi.Convert(getResources().getString(R.string.error_title_label)), 
							Farsi.Convert(getResources().getString(R.string.confirmationcode_blank_error)),
							false, null, false, null).show();
					
				} else {
					
					// Taken from the prefilled field, so any edit the user makes to the email is
					// sent instead of the stored value.
					String email = emailEditText.getText().toString();
					
					try {
						if ( checkInternetConnection() ) {
							ConfirmUserTask task = new ConfirmUserTask(AuthenticationActivity.this);
							task.execute(new String[] { email, confirmationCode});	
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						LogToFile.WriteLog(e);
					}
				}
			}
		});

		unregisterButton = (Button) findViewById(R.id.unregisterButton);
		unregisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if ( checkInternetConnection() ) {
						// This call runs directly in the click handler with `false`, without a
						// task or progress dialog, unlike the settings page's unregister.
						Integer result = new User(getApplicationContext()).UnregisterUser(false);
						if (result == 0) {
							Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources().getString(R.string.unregisterd_toast)),  Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
							makeRegisterPage();
						} else {
							Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources().getString(R.string.unregister_problem_toast)), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					LogToFile.WriteLog(e);
				}
				
			}
		});

		// Prefilled from the stored user so the confirm request carries the registered email.
		emailEditText = (EditText) findViewById(R.id.editTextEmail);
		User user = new User(getApplicationContext());
		emailEditText.setText(user.getEmail());
		confirmationEditText = (EditText) findViewById(R.id.editTextConfirmation);
		confirmButton.setText(Farsi.Convert(getResources().getString(R.string.confirm_label)));
		unregisterButton.setText(Farsi.Convert(getResources().getString(R.string.unregister_label)));
	}
	
	/**
	 * Builds the settings page for a registered user, showing the stored email and an unregister
	 * button.
	 */
	private void makeUnregisterPage() {

		setContentView(R.layout.activity_setting);
		loadAboutUs();
		unregisterButton = (Button) findViewById(R.id.unregisterButton);
		unregisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if ( checkInternetConnection() ) {
						UnRegisterUserTask unregisterDeviceTask = new UnRegisterUserTask(AuthenticationActivity.this);
						// The two empty strings are ignored; `UnRegisterUserTask.doInBackground`
						// never reads its parameters.
						unregisterDeviceTask.execute(new String[] { "", "" });
					}						
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					LogToFile.WriteLog(e);
				}
			}
		});
		
		// A local is enough here because no handler on this page reads the email field.
		EditText edt = (EditText)findViewById(R.id.editTextEmail);
		edt.setText(new User(getApplicationContext()).getEmail());
		unregisterButton.setText(Farsi.Convert(getResources().getString(R.string.unregister_label)));
	}

	/**
	 * Indeterminate and non-cancelable (the `true` argument) with an empty title; the caller keeps
	 * the returned dialog, and the field copy lets `onDestroy` reach it too.
	 */
	public ProgressDialog showProgressDialog(String dialogTitle) {
		progressDialog = ProgressDialog.show(AuthenticationActivity.this, "", dialogTitle, true);
		return progressDialog;
	}
	
	/**
	 * Null is allowed because a task whose activity was missing never opened a dialog.
	 */
	public void dissmissProgressDialog(ProgressDialog progDailog) {
		if (progDailog != null) {
			progDailog.dismiss();
		}
	}
	
	/**
	 * Shows the network error dialog itself when offline, so callers only need to skip their work
	 * on `false`.
	 */
	public Boolean checkInternetConnection() {
		Boolean result = Helper.isNetworkAvailable(getApplicationContext());
		if (!result) {
			new RightJustifyAlertDialog(AuthenticationActivity.this, 
					Farsi.Convert(getResources().getString(R.string.alert_close_button_label)),
					Farsi.Convert(getResources().getString(R.string.network_error_title)), 
					Farsi.Convert(getResources().getString(R.string.network_error_description)),
					false, null, false, null).show();
		}
		return result;
	}
}
