/*
 * Builds the settings screen, with an unregister button, a button that wipes all locally stored
 * course data, the user's email in a text field, and a logo that opens AboutActivity.
 * Unregistering first checks the network, then runs UnRegisterUserTask, which shows a progress
 * dialog through this activity and calls User.UnregisterUser off the UI thread. On a result of 0
 * it starts an add-account flow whose OnAddAccount callback opens CoursesActivity. The destroyed
 * flag and the progressDialog field are shared with that task, so a result arriving after
 * onDestroy shows nothing.
 */
package com.fenmeza.app;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import com.fenmeza.common.LocalStorage;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public class SettingActivity extends Activity {

	private Button unregisterButton;
	private Button cleanUpButton;
	private ImageView splashViewImage;
	private ProgressDialog progressDialog;
	/**
	 * Set only in onDestroy and read by UnRegisterUserTask.onPostExecute to skip all UI work once
	 * this screen is gone.
	 */
	private boolean destroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		loadAboutUs();
		
		unregisterButton = (Button) findViewById(R.id.unregisterButton);
		unregisterButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try{
					if(checkInternetConnection()){
						UnRegisterUserTask urUserTask = new UnRegisterUserTask(SettingActivity.this);
						// Runs only when checkInternetConnection returns true; otherwise that
						// method has already shown the network error dialog.
						urUserTask.execute("" , "");
					}
				}catch(Exception exp){
					Toast.makeText(getApplicationContext(), exp.getMessage(), Toast.LENGTH_LONG).show();
					LogToFile.WriteLog(exp);
				}
			}
		});
		
		cleanUpButton = (Button) findViewById(R.id.cleanUpButton);
		cleanUpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try{
					ContentResolver cr = getApplicationContext().getContentResolver();
					// Each delete passes a null selection, so every row of each table goes; an
					// exception from any of them skips the remaining deletes, the file cleanup,
					// the toast and finish, and its message is shown instead.
					cr.delete(Attachment.AttachmentColumn.CONTENT_URI, null, null);
					cr.delete(Answer.AnswerColumn.CONTENT_URI, null, null);
					cr.delete(Question.QuestionColumn.CONTENT_URI, null, null);
					cr.delete(QuestionSet.QuestionSetColumn.CONTENT_URI, null, null);
					cr.delete(Quizze.QuizzeColumn.CONTENT_URI, null, null);
					cr.delete(Lesson.LessonColumn.CONTENT_URI, null, null);
					cr.delete(Content.ContentColumn.CONTENT_URI, null, null);
					cr.delete(Course.CourseColumn.CONTENT_URI, null, null);
					cr.delete(DarsnameNotification.NotificationColumn.CONTENT_URI, null, null);
					try {
						// A failure to clear the stored content files is only logged, so the toast
						// and finish still follow once the tables are empty.
						LocalStorage.CleanContentPath();
					}catch(Exception exp){
						LogToFile.WriteLog(exp);
					}
					
					Toast toast = Toast.makeText(getApplicationContext(), Farsi.Convert(getResources().getString(R.string.cleanup_toast_message)), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					finish();
				}catch(Exception exp){
					Toast.makeText(getApplicationContext(), exp.getMessage(), Toast.LENGTH_LONG).show();
					LogToFile.WriteLog(exp);
				}
			}
		
		});
		
		// Set user email information
		EditText edt = (EditText)findViewById(R.id.editTextEmail);
		edt.setText(new User(getApplicationContext()).getEmail());
		
		// Must follow the findViewById calls above, since it sets text on both button fields.
		makePageFarsi();
	}

	@Override 
    public void onStart()
    {
        super.onStart();
        try{
            EasyTracker.getInstance().activityStart(this);
        }catch(Exception exp){
            Log.d("Fenmeza", exp.getMessage());
        }
    }

	@Override 
    public void onStop()
    {
       super.onStop();
       try{
           EasyTracker.getInstance().activityStop(this);
       }catch(Exception exp){
            Log.d("Fenmeza", exp.getMessage());
           }
    }
	
	private void loadAboutUs() {
		splashViewImage = (ImageView) findViewById(R.id.splashlogo);
		splashViewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
	}
	private void makePageFarsi() {
		unregisterButton.setText(Farsi.Convert(getResources().getString(R.string.unregister_label)));
		cleanUpButton.setText(Farsi.Convert(getResources().getString(R.string.cleanup_label)));
	}

	@Override
	protected void onDestroy() {
		// A task still running finds this screen gone: its dialog is closed here, and the task
		// shows nothing on the closed screen.
		destroyed = true;
		// Uses the field, which holds the newest dialog from showProgressDialog; null means none
		// was shown.
		dissmissProgressDialog(progressDialog);
		super.onDestroy();
	}

	public ProgressDialog showProgressDialog(String message) {

		// Indeterminate dialog with an empty title; each call overwrites the field, so only the
		// newest dialog is tracked.
		progressDialog = ProgressDialog.show(this, "", message, true);
		return progressDialog;
	}

	public void dissmissProgressDialog(ProgressDialog progDailog) {
		// Dissmiss the process dialouge
		if (progDailog != null) {
			progDailog.dismiss();
		}
	}

	public Boolean checkInternetConnection() {

		Boolean networkAvailable = Helper.isNetworkAvailable(getApplicationContext());

		if (networkAvailable == false) {

			// The dialog is only shown here; callers must use the returned false to stop their own
			// work.
			new RightJustifyAlertDialog(
					SettingActivity.this,
					Farsi.Convert(getResources().getString(R.string.alert_close_button_label)),
					Farsi.Convert(getResources().getString(R.string.network_error_title)),
					Farsi.Convert(getResources().getString(R.string.network_error_description)),
					false, null, false, null).show();
		}
		return networkAvailable;
	}

	/**
	 * Keeps a reference to the activity that started it. The dialog is shown and dismissed through
	 * that activity, and nothing is shown once that activity is destroyed.
	 */
	private class UnRegisterUserTask extends AsyncTask<String, Void, String> {

		private SettingActivity fActivity = null;
		private ProgressDialog progDailog = null;

		public UnRegisterUserTask(SettingActivity act) {

			fActivity = act;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (fActivity != null) {
				// The dialog is created through the activity so that onDestroy can dismiss it from
				// the progressDialog field.
				progDailog = fActivity.showProgressDialog(Farsi.Convert(getResources()
						.getString(R.string.unregister_progressdialog_title)));
			}
		}

		protected String doInBackground(String... parameters) {

			// "-1" stays the result when UnregisterUser throws, and onPostExecute reads it as a
			// failure.
			String result = "-1";
			try {
				result = new User(getApplicationContext()).UnregisterUser(true).toString();
			} catch (Exception e) {
				LogToFile.WriteLog(e);
			}
			return result;
		}

		// This is in ui thread
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// Runs on the UI thread; when destroyed, even the dismissal is skipped, since
			// onDestroy has already dismissed the dialog.
			if (fActivity != null && !fActivity.destroyed) {
				fActivity.dissmissProgressDialog(progDailog);

				// Only 0 counts as success; -1 from doInBackground or any other number shows the
				// problem toast.
				if (Integer.parseInt(result) == 0) {

					Toast toast = Toast.makeText(getApplicationContext(),
							Farsi.Convert(getResources().getString(R.string.unregisterd_toast)),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					
					// Init account manager to add the fenmeza account
			        AccountManager accountManager = AccountManager.get(getApplicationContext());
			        // Starts the add-account flow for the app's account type with this activity,
			        // so the system can show its screens; the outcome reaches OnAddAccount.
			        accountManager.addAccount("com.fenmeza.app.account", "auth.token", null, null, SettingActivity.this, new OnAddAccount(), null);
					
					// The settings screen closes right away; the account flow and its callback
					// continue without it.
					finish();
				} else {
					// show error message to user
					Toast toast = Toast.makeText(
							getApplicationContext(),
							Farsi.Convert(getResources().getString(R.string.unregister_problem_toast)),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
		}
	}
	
	private class OnAddAccount implements AccountManagerCallback<Bundle> {
    	/**
    	 * Because addAccount was given a null handler, this runs on the main thread once the flow
    	 * ends.
    	 */
    	public void run(AccountManagerFuture<Bundle> future) {
            try {
                        // getResult throws if the flow was cancelled or failed; each of those
                        // cases is only logged, and no screen opens.
                        Bundle bnd = future.getResult();
                        String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                        // CoursesActivity opens for any account name other than the empty string.
                        if(!"".equals(accountName)){
                            Intent intent = new Intent(SettingActivity.this, CoursesActivity.class);
                            startActivity(intent);	                        
                        }
            } catch (OperationCanceledException e) {
            	LogToFile.WriteLog(e);
            } catch (AuthenticatorException e) {
            	LogToFile.WriteLog(e);
            } catch (IOException e) {
            	LogToFile.WriteLog(e);
            }
    	}
    }

}
