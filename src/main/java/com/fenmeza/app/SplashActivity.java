/*
 * Shows the splash layout, then after a fixed delay routes the user by account state. A Registerd
 * user goes to CoursesActivity. Anyone else is sent through the platform add-account flow for the
 * app's account type, whose callback opens CoursesActivity once an account name comes back.
 * onCreate installs a process-wide uncaught exception handler, and onStart/onStop bracket
 * analytics tracking. The delayed run also starts the notification service when it is not running,
 * then finishes the splash.
 */
package com.fenmeza.app;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenmeza.common.LocalStorage;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public class SplashActivity extends Activity {
	private final int SPLASH_DISPLAY_LENGTH = 3000; //3 seconds
	private static final Boolean DebugMode = false;
	private final Handler splashHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("fenmeza","----Splash Created");
		setContentView(R.layout.splash_activity);
		
		// The handler applies to every thread in the process, not just this activity; if building
		// it fails, the error goes to the log file and the splash carries on.
		try {
			/** Define the unhandled exception handler. */
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(LocalStorage.getExceptionsPath()));
		} catch (Exception e) {
			LogToFile.WriteLog(e);
		}		
	}
	  
	@Override
    public void onStart() {
       super.onStart();
       //Get an Analytics tracker to report app starts & uncaught exceptions etc.
      try{
          EasyTracker.getInstance().activityStart(this);
      }catch(Exception e)
	{
	  Log.d("Fenmeza", e.getMessage());
	}
   }
   
   @Override
   public void onStop() {
      super.onStop();
      //Stop the analytics tracking
      try{
      EasyTracker.getInstance().activityStop(this);
      }catch(Exception e)
		{
		  Log.d("Fenmeza", e.getMessage());
		}
   }	
	
   @Override
	protected void onResume() {
		super.onResume();
		Log.d(SplashActivity.class.getSimpleName(), "onResume");
		
		// Each onResume posts its own run, which fires after SPLASH_DISPLAY_LENGTH (3000 ms) on
		// the UI thread unless onPause drops it first.
		splashHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Log.d("fenmeza",DebugMode.toString());
				// DebugMode is fixed false, so only the else branch runs; the debug branch skips
				// the account check and the notification service and opens MainActivity.
				if (DebugMode) {
					finish();
					Intent mainIntent = new Intent(SplashActivity.this,
							MainActivity.class);
					startActivity(mainIntent);
				} else {
					
					User user = new User(getApplicationContext());
					// Only Registerd skips sign-up: Unregisterd (no account) and
					// WaitingforConfirmation (an account without a token) both go to the
					// add-account flow.
					if (user.userStatus == User.UserStatus.Registerd) {
						Intent mainIntent = new Intent(
								SplashActivity.this, CoursesActivity.class);
						startActivity(mainIntent);
					}
					else{
						AccountManager am = AccountManager.get(getApplicationContext());
						// Passing the activity lets AccountManager start the authenticator's own
						// screen; with a null handler, OnAddAccount is called back on the main
						// thread.
						am.addAccount("com.fenmeza.app.account", "auth.token", null, null, SplashActivity.this, new OnAddAccount(), null);
					}	
					
					/* Start the notification service if it is not running yet */
					if (!ServiceUtility.isServiceRunning(getApplicationContext(),
							NotificationService.class.getName())) {
						ServiceUtility.startNotificationService(getApplicationContext(), NotificationScheduleReceiver.REPEAT_TIME);
					}
					// finish does not wait for the add-account flow; the callback later starts
					// CoursesActivity from this finished activity's context.
					finish();
					Log.d(SplashActivity.class.getSimpleName(), "Splash finished is call");
				}
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A null token clears everything queued on splashHandler, and the splash run is the only
		// thing ever posted to it.
		splashHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(SplashActivity.class.getSimpleName(), "Splash destroyed");
	}
	
	/**
	 * Opens the course list only when the result bundle names a non-empty account; a cancelled
	 * flow, an authenticator error or an I/O error is written to the log file and nothing opens.
	 */
	private class OnAddAccount implements AccountManagerCallback<Bundle>{

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				if (!TextUtils.isEmpty(result.getResult().getString(AccountManager.KEY_ACCOUNT_NAME))) {
					Intent mainIntent = new Intent(SplashActivity.this, CoursesActivity.class);
					startActivity(mainIntent);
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
