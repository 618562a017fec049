/*
 * Lists the locally stored courses and lets the user open one, request a sync, wipe all local
 * data, unregister the account or open the about screen. refreshData reads the courses through
 * Course, shows or hides the empty label and refresh button, and rebuilds the list adapter; it
 * runs on resume, after a layout reload, after cleanup and when sync broadcasts arrive. Receivers
 * are registered in onResume and removed in onPause, so broadcasts update the list only while the
 * screen is in the foreground. Network-bound work runs in AsyncTask subclasses that report back
 * through toasts, progress dialogs or those broadcasts.
 */
package com.fenmeza.app;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeza.common.Farsi;
import com.fenmeza.common.Helper;
import com.fenmeza.common.LocalStorage;
import com.fenmeza.common.RightJustifyAlertDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public class CoursesActivity extends ListActivity {

	/**
	 * Same array the list adapter is built from, so a list position indexes it directly;
	 * refreshData replaces both together to keep that mapping valid.
	 */
	private Course.CourseData[] courseData;
	private TextView textViewCourseListEmpty;
	private Button refreshContentButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("fenmeza", "----Course Activity Created");

		makeLayout();

		// Resume intent parameter
		Bundle extras = getIntent().getExtras();
		// An EXTRA_MESSAGE passed by the starting intent is shown once in a dialog with a single
		// close button; without extras or that key nothing is shown.
		if (extras != null) {
			String message = extras
					.getString("EXTRA_MESSAGE");
			if (message != null)
				new RightJustifyAlertDialog(this, Farsi.Convert(getResources()
						.getString(R.string.alert_close_button_label)), Farsi
						.Convert(getResources()
								.getString(R.string.new_message)), Farsi
						.Convert(message), false, null, false, null).show();
		}

		// The boolean result is discarded; the visible effect is that, with no local courses and
		// no network, checkInternetConnection pops its network-error dialog at startup.
		courseListEmpty();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics failures are caught and only logged, so a tracker problem cannot break the
		// activity's start or stop.
		try {
			// Google Analytics
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			Log.d("Fenmeza", e.getMessage());
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Google Analytics
			EasyTracker.getInstance().activityStop(this);

		} catch (Exception e) {
			Log.d("Fenmeza", e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("fenmeza", "----Course Activity Resumed");
		// Each receiver registered here is removed in onPause, so they stay paired. refreshData
		// runs last so changes made while the screen was paused, when no receiver was listening,
		// still show up.
		registerReceiver(syncFinishedReceiver, new IntentFilter(
				"SyncFinished"));
		registerReceiver(syncStartedReceiver, new IntentFilter("SyncStarted"));
		registerReceiver(syncNewCourseReceiver, new IntentFilter(
				"CourseAdded"));
		refreshData();
	}

	@Override
	protected void onPause() {
		// unregister your receiver
		super.onPause();
		// These must match the three registrations in onResume; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(syncFinishedReceiver);
		unregisterReceiver(syncStartedReceiver);
		unregisterReceiver(syncNewCourseReceiver);
	}

	// This activity is implementing the detailed orientation
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloading the layout drops the old views, so they are fetched again and refreshData
		// reads the courses again to show or hide them and set the list's adapter.
		makeLayout();
		refreshData();
	}

	/**
	 * Inflates the layout and caches its views in the fields refreshData uses, so it must run
	 * before refreshData. The refresh button starts a sync only when checkInternetConnection
	 * reports a network; otherwise that method has already shown its error dialog.
	 */
	private void makeLayout() {
		setContentView(R.layout.activity_course);

		textViewCourseListEmpty = (TextView) findViewById(R.id.textViewCourseEmpty);
		refreshContentButton = (Button) findViewById(R.id.refreshContentButton);

		refreshContentButton.setText(Farsi.Convert(getResources().getString(
				R.string.refresh_label)));

		refreshContentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (checkInternetConnection()) {
					RefreshCourseListTask refreshCourseListTask = new RefreshCourseListTask(
							CoursesActivity.this);
					// The string argument is ignored by RefreshCourseListTask.doInBackground.
					refreshCourseListTask.execute("");
				}
			}
		});
	}

	/**
	 * A null or empty result shows the empty label and refresh button; for example, three courses
	 * hide both and give the adapter three rows. The adapter is set in both cases, so an empty
	 * list replaces any old rows.
	 */
	public void refreshData() {

		// Get back Original Course List
		Course course = new Course(getApplicationContext());
		courseData = course.getCoursesLocalData();
		if (courseData == null || courseData.length <= 0) {
			textViewCourseListEmpty.setText(Farsi.Convert(getResources()
					.getString(R.string.empty_course_list_label)));
			textViewCourseListEmpty.setVisibility(View.VISIBLE);
			refreshContentButton.setVisibility(View.VISIBLE);

		} else {
			textViewCourseListEmpty.setVisibility(View.GONE);
			refreshContentButton.setVisibility(View.GONE);
		}
		this.setListAdapter(new CourseArreyAdapter(this, courseData));

	}

	@Override
	protected void onListItemClick(ListView l, View v, int index, long id) {

		// index is the list position, which matches courseData because the adapter was built from
		// that array; the course Id goes to the next screen as a string.
		Intent intent = new Intent(CoursesActivity.this,
				CourseFirstPageActivity.class);
		intent.putExtra("EXTRA_COURSE_ID",
				courseData[index].Id.toString());
		startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Unlike the refresh button, this path starts the sync task without a connectivity check.
		case R.id.menu_refresh:
			RefreshCourseListTask refreshCourseListTask = new RefreshCourseListTask(
					CoursesActivity.this);
			refreshCourseListTask.execute("");
			return true;
		case R.id.menu_cleanup:

			// Runs only when the user confirms the dialog below. Each delete passes a null
			// selection, so every row of that content URI is removed, from attachments and answers
			// up through courses, then notifications.
			Runnable cleanupAction = new Runnable() {

				@Override
				public void run() {
					try {

						ContentResolver cr = getApplicationContext()
								.getContentResolver();

						// Delete all records
						cr.delete(Attachment.AttachmentColumn.CONTENT_URI,
								null, null);
						cr.delete(Answer.AnswerColumn.CONTENT_URI, null, null);
						cr.delete(Question.QuestionColumn.CONTENT_URI, null,
								null);
						cr.delete(QuestionSet.QuestionSetColumn.CONTENT_URI,
								null, null);
						cr.delete(Quizze.QuizzeColumn.CONTENT_URI, null, null);
						cr.delete(Lesson.LessonColumn.CONTENT_URI, null, null);
						cr.delete(Content.ContentColumn.CONTENT_URI, null, null);
						cr.delete(Course.CourseColumn.CONTENT_URI, null, null);
						cr.delete(
								DarsnameNotification.NotificationColumn.CONTENT_URI,
								null, null);

						// Delete content cleanup function
						try {
							// File cleanup has its own catch, so a failure there is logged but the
							// success toast still shows once the table deletes succeeded.
							LocalStorage.CleanContentPath();

						} catch (Exception e) {

							LogToFile.WriteLog(e);
						}

						Toast toast = Toast
								.makeText(
										getApplicationContext(),
										Farsi.Convert(getResources()
												.getString(
														R.string.cleanup_toast_message)),
										Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();

					} catch (Exception e) {

						Toast.makeText(getApplicationContext(), e.getMessage(),
								Toast.LENGTH_LONG).show();
						LogToFile.WriteLog(e);
					}

					// Runs after success or failure alike, so the list reflects whatever rows
					// remain.
					refreshData();
				}

			};

			// Confirmation dialog with a yes button that runs cleanupAction and a no button that
			// dismisses it.
			new RightJustifyAlertDialog(CoursesActivity.this, Farsi
					.Convert(getResources().getString(
							R.string.alert_yes_button_label)), Farsi
					.Convert(getResources().getString(
							R.string.alert_note_label)), Farsi.Convert(getResources()
					.getString(R.string.alert_are_you_sure_label)), false,
					cleanupAction, true, Farsi.Convert(getResources()
							.getString(R.string.alert_no_button_label))).show();

			return true;
		case R.id.menu_unregister:
			try {

				// The menu event is still consumed when offline; checkInternetConnection has
				// already told the user why nothing happens.
				if (!checkInternetConnection()) {
					return true;
				}

				UnRegisterUserTask unRegisterUserTask = new UnRegisterUserTask(
						this);
				// Both string arguments are ignored by UnRegisterUserTask.doInBackground.
				unRegisterUserTask.execute("", "");

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
				LogToFile.WriteLog(e);
			}

			return true;
		case R.id.menu_about:
			Intent aboutIntent = new Intent(CoursesActivity.this,
					AboutActivity.class);
			startActivity(aboutIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("fenmeza", "----Course Activity Destroyed");

	}

	/**
	 * Returns true only when the local course array has zero length, otherwise false; the offline
	 * branch returns the same value, so its only effect is the dialog shown by
	 * checkInternetConnection.
	 */
	private boolean courseListEmpty() {

		boolean result = false;

		Course course = new Course(getApplicationContext());
		if (course.getCoursesLocalData().length <= 0) {

			result = true;

			if (!checkInternetConnection()) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Runs Course.insertCoursesRemoteData in the background behind a progress dialog. The result
	 * travels as a string: "-1" if an exception is thrown, otherwise the call's value. Only 0
	 * counts as success; for example "-1" leads to the problem toast and leaves the list
	 * unchanged.
	 */
	private class DownloadCourseListTask extends
			AsyncTask<String, Void, String> {
		private CoursesActivity fActivity = null;
		private ProgressDialog progDailog = null;

		public DownloadCourseListTask(CoursesActivity activity) {
			this.fActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fActivity != null) {
				this.progDailog = fActivity.showProgressDialog(Farsi
						.Convert(getResources().getString(
								R.string.download_courselist_progressdialog_title)));
			}
		}

		protected String doInBackground(String... urls) {
			String response = "-1";
			Log.d("CoursesActity", "Download do in background");

			try {
				response = new Course(getApplicationContext())
						.insertCoursesRemoteData().toString();

			} catch (Exception e) {
				Log.d("CoursesActity",
						"Download do in background Exception" + e.getMessage());
				LogToFile.WriteLog(e);
			}
			return response;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (fActivity != null) {
				fActivity.dissmissProgressDialog(progDailog);
			}
			if (Integer.parseInt(result) == 0) {

				Toast toast = Toast.makeText(
						getApplicationContext(),
						Farsi.Convert(getResources().getString(
								R.string.downloaded_toast_message)),
						Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				refreshData();

			} else {
				Toast toast = Toast.makeText(
						getApplicationContext(),
						Farsi.Convert(getResources().getString(
								R.string.downloaded_toast_problem)),
						Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * AccountManager calls this once addAccount completes. getResult reports a cancelled, failed
	 * or I/O-broken flow as the three caught exceptions, which are only logged, so no new course
	 * screen is started in those cases.
	 */
	private class OnAddAccount implements AccountManagerCallback<Bundle> {
		public void run(AccountManagerFuture<Bundle> result) {
			// This is called when the account creation is finished.
			try {
				if (result.getResult().getString(AccountManager.KEY_ACCOUNT_NAME) != "") {
					Intent courseIntent = new Intent(CoursesActivity.this,
							CoursesActivity.class);
					startActivity(courseIntent);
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

	/**
	 * Unregisters the user in the background behind a progress dialog, returning "-1" if an
	 * exception is thrown. On 0 it immediately starts adding a new account and finishes this
	 * screen; OnAddAccount opens a new course list once the account flow completes. All result
	 * handling is skipped when no activity was given.
	 */
	private class UnRegisterUserTask extends AsyncTask<String, Void, String> {
		private CoursesActivity fActivity = null;
		private ProgressDialog progDailog = null;

		public UnRegisterUserTask(CoursesActivity coursesActivity) {
			this.fActivity = coursesActivity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fActivity != null) {
				this.progDailog = fActivity.showProgressDialog(Farsi
						.Convert(getResources().getString(
								R.string.unregister_progressdialog_title)));
			}
		}

		protected String doInBackground(String... emails) {
			String response = "-1";

			try {
				response = new User(getApplicationContext()).UnregisterUser(
						true).toString();

			} catch (Exception e) {
				LogToFile.WriteLog(e);
			}

			return response;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (fActivity != null) {
				fActivity.dissmissProgressDialog(progDailog);

				if (Integer.parseInt(result) == 0) {
					Toast toast = Toast.makeText(
							getApplicationContext(),
							Farsi.Convert(getResources().getString(
									R.string.unregisterd_toast)),
							Toast.LENGTH_LONG);

					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();

					// Add new Account - Register
					AccountManager accountManager = AccountManager
							.get(getApplicationContext());
					// This activity is passed so the account flow's own screen is launched from
					// it; finish right after removes this instance, leaving OnAddAccount to reopen
					// the list.
					accountManager.addAccount("com.fenmeza.app.account",
							"auth.token", null, null,
							CoursesActivity.this,  new OnAddAccount(),
							null);
					CoursesActivity.this.finish();

				} else {

					Toast toast = Toast.makeText(
							getApplicationContext(),
							Farsi.Convert(getResources().getString(
									R.string.unregister_problem_toast)),
							Toast.LENGTH_LONG);

					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
		}

	}

	/**
	 * Shows an indeterminate dialog with an empty title and the given text as its message; the
	 * caller keeps the returned dialog and hands it to dissmissProgressDialog.
	 */
	public ProgressDialog showProgressDialog(String dialogTitle) {
		return ProgressDialog.show(this, "", dialogTitle, true);
	}

	/**
	 * Null-tolerant so a task whose activity was null, and so never created a dialog, can still
	 * call it.
	 */
	public void dissmissProgressDialog(ProgressDialog progDailog) {
		if (progDailog != null) {
			progDailog.dismiss();
		}
	}

	/**
	 * Returns Helper.isNetworkAvailable's answer; when it is false the method also shows the
	 * network-error dialog, so callers only need to return.
	 */
	public Boolean checkInternetConnection() {
		Boolean result = Helper.isNetworkAvailable(getApplicationContext());
		if (result == false) {
			new RightJustifyAlertDialog(CoursesActivity.this, Farsi
					.Convert(getResources().getString(
							R.string.alert_close_button_label)), Farsi
					.Convert(getResources().getString(
							R.string.network_error_title)), Farsi.Convert(getResources()
					.getString(R.string.network_error_description)), false, null,
					false, null).show();
		}

		return result;
	}

	// BroadCast receivers:

	private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
		// On a SyncFinished broadcast it toasts that the list was refreshed and reloads the
		// courses from local storage.
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("fenmeza", "Sync finished, should refresh now!!");

			Toast toast = Toast.makeText(
					getApplicationContext(),
					Farsi.Convert(getResources().getString(
							R.string.refereshed_toast_message)),
					Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();

			refreshData();
		}

	};

	/**
	 * Only a toast: the local data has not changed yet, so the list is not reloaded here.
	 */
	private BroadcastReceiver syncStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("fenmeza", "Sync started, should popup now!!");

			Toast toast = Toast.makeText(
					getApplicationContext(),
					Farsi.Convert(getResources().getString(
							R.string.refresh_courselist_progressdialog_title)),
					Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}

	};

	/**
	 * Reloads without a toast, so each CourseAdded broadcast can add a row while a sync is still
	 * running.
	 */
	private BroadcastReceiver syncNewCourseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("fenmeza", "New Course added, should refresh now!!");
			refreshData();
		}

	};

	/**
	 * Asks the system to sync the app's content provider for an account and returns at once; its
	 * result is empty and onPostExecute does nothing. The list changes only when the receivers
	 * above get their broadcasts.
	 */
	private class RefreshCourseListTask extends AsyncTask<String, Void, String> {
		private CoursesActivity fActivity = null;
		private ProgressDialog progDailog = null;

		public RefreshCourseListTask(CoursesActivity activity) {
			this.fActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground, so the user sees the toast even if the
			// sync request then fails.
			Toast toast = Toast.makeText(
					getApplicationContext(),
					Farsi.Convert(getResources().getString(
							R.string.sync_isstarting)), Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();

		}

		protected String doInBackground(String... urls) {
			String response = "";
			try {

				AccountManager accountManager = AccountManager
						.get(CoursesActivity.this);
				Bundle params = new Bundle();
				// Standard flags: not expedited, retries allowed, not manual; discard_deletions is
				// an extra key for the sync adapter to read from this bundle.
				params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY,
						false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
				params.putBoolean("discard_deletions", true);

				// Uses the first account of the app's type; with none, indexing [0] throws
				// ArrayIndexOutOfBoundsException, which the catch logs, and no sync is requested.
				ContentResolver.requestSync(
						(accountManager
								.getAccountsByType("com.fenmeza.app.account"))[0],

						"com.fenmeza.app.providers.fenmeza", params);

			} catch (Exception e) {

				LogToFile.WriteLog(e);

			}
			return response;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

}
