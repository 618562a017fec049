/*
 * Runs the account's course synchronisation. onPerformSync broadcasts start and finish intents
 * around the static Sync routine and turns its exceptions into SyncResult counters. Sync first
 * obtains an auth token, then loads the server's course list together with a sync interval and an
 * optional message, re-registers the periodic sync with that interval, and posts the message as a
 * notification. It then merges each remote course with local storage: missing courses are
 * downloaded and inserted, and for existing ones the saved-state timestamps decide whether
 * progress is pushed to the server or pulled from it. All storage and network work goes through a
 * Course object built for each call.
 */
package com.fenmeza.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;

import com.fenmeza.common.Farsi;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class FenmezaSyncAdapter extends AbstractThreadedSyncAdapter {
	private Context fContext;
	private static final String TAG = "FenmezaSyncAdapter";
	private AccountManager mAccountManager;
	
	/**
	 * These are broadcast actions. SYNC_STARTED is sent only when local storage holds no courses,
	 * SYNC_FINISHED only after Sync returns without throwing, and SYNC_NEWCOURSE once for each
	 * course inserted.
	 */
	static final String SYNC_STARTED = "SyncStarted";
	static final String SYNC_FINISHED = "SyncFinished";
	static final String SYNC_NEWCOURSE = "CourseAdded";
	
	public FenmezaSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mAccountManager = AccountManager.get(context);
		fContext = context;
	}
	
	/**
	 * Compares two bundles key by key. Sizes are checked first, so if every key of one is found in
	 * two with an equal value, the key sets must be identical. A null value counts as equal only
	 * if two holds the same key mapped to null; other values are compared with equals.
	 */
	public static boolean equalBundles(Bundle one, Bundle two) {
	    if( one.size() != two.size() )
	        return false;

	    Set<String> setOne = one.keySet();
	    Object valueOne = null;
	    Object valueTwo = null;

	    for( String key : setOne ) {
	        valueOne = one.get(key);
	        valueTwo = two.get(key);
	        if( valueOne instanceof Bundle && valueTwo instanceof Bundle &&
	            !equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
	                return false;
	        }
	        else if( valueOne == null ) {
	            if( valueTwo != null || !two.containsKey(key) )
	                return false;
	        }
	        else if( !valueOne.equals(valueTwo) ) {
	            return false;
	        }
	    }

	    return true;
	}

		
	/**
	 * Every error in the main steps is logged, written to the exception file and rethrown. The
	 * periodic-sync step and the message step catch their own errors, so course merging still
	 * runs. shouldNotify controls only the notifications for new courses, not the server message.
	 */
	public static void Sync(Account account, AccountManager mAccountManager, Context fContext, Boolean shouldNotify) throws Exception {
		
		Log.d("Fenmeza-Sync", "Sync Performed");
	
		try {
			// The returned token is not used. The call blocks until authentication succeeds or
			// throws, and a throw aborts the whole sync before any course data is fetched.
			mAccountManager.blockingGetAuthToken(account, "auth.token", true);
			
			Course course = new Course(fContext);
			
			// One request yields the remote course list (Data), the interval in hours between
			// periodic syncs (Sync) and a message to show (Message).
			Course.CoursesSavedStateTimeData csstd = course.getCoursesSavedStateTime();
			
			Course.CourseData[] courseRemoteData = csstd.Data;
			
			try{
				//Start Sync Period
				Bundle params = new Bundle();
				
				// These extras define the wanted periodic sync, and registrations whose extras
				// differ are replaced. addPeriodicSync takes seconds, so a Sync of 6 gives 6*60*60
				// = 21600.
				params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false );
				params.putBoolean(ContentResolver.SYNC_EXTRAS_DISCARD_LOCAL_DELETIONS, true );
				
				List<PeriodicSync> syncs = null;
			    try {
			        // A failure here leaves syncs null, and control then falls to the plain add
			        // branch below.
			        syncs = ContentResolver.getPeriodicSyncs(account, "com.fenmeza.app.providers.fenmeza");
			    } catch (Exception e) {
			    	Log.d("Fenmeza Sync", "BUG - No Sync Available:" + e.getMessage());
			    }
 
			    //Remove periodic syncs with other extras and re-add the ones whose period differs
			    if ((syncs != null) && (syncs.size() > 0))
			    {
			    	for (PeriodicSync item : syncs) {
			    		try {
			    			Log.d("Fenmeza-Sync", item.account.name + ":" + String.valueOf(item.period));
			    
			    			// A registration with other extras is replaced by one with the current
			    			// extras, so a periodic sync stays even when every registered one differs.
			    			if (! equalBundles(params, item.extras)) {
			    				ContentResolver.removePeriodicSync(account, "com.fenmeza.app.providers.fenmeza",	item.extras);
			    				ContentResolver.addPeriodicSync(account, "com.fenmeza.app.providers.fenmeza", params, (csstd.Sync * 60 * 60));
			    				Log.d("Fenmeza Sync", "Old Version has deleted");
			    			} else {
			    				// When the extras match but the period differs, addPeriodicSync
			    				// with the same account, authority and extras updates the existing
			    				// entry's period rather than adding a second entry.
			    				if (item.period != (csstd.Sync * 60 * 60)) {	
			    					ContentResolver.addPeriodicSync(account, "com.fenmeza.app.providers.fenmeza", params, (csstd.Sync * 60 * 60));
			    					Log.d("Fenmeza Sync", "New Version has installed");
			    				}
			    			}
			    		} catch (Exception e) {
			    			Log.d("Fenmeza Sync", e.getMessage());
			    		}
		    		}
			    }
			    else
			    {
			    	// No registration exists yet, so one is added with the server's interval.
			    	ContentResolver.addPeriodicSync(account, "com.fenmeza.app.providers.fenmeza", params, (csstd.Sync * 60 * 60));
					Log.d("Fenmeza Sync", "New Version has installed");
			    }
			}catch(Exception e){
				Log.d("Fenmeza Sync", e.getMessage());	
			}
            	
			try{
				// Only a non-empty server message raises a notification. Any failure in this block
				// is only logged.
				if (!"".equals(csstd.Message))
				{
		            //Notification Section
					Intent myIntent = new Intent(fContext, CoursesActivity.class);
		            myIntent.putExtra("EXTRA_MESSAGE", csstd.Message);
		            // Its own request code keeps each message's intent apart from an earlier one.
		            int notificationId = new Random().nextInt();
		            PendingIntent pendingIntent = PendingIntent.getActivity(fContext, notificationId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		            Notification myNotification = new Notification(R.drawable.icon, "Darsname Notification", System.currentTimeMillis()); 
		            
		            // DEFAULT_SOUND plays the default sound, and FLAG_AUTO_CANCEL removes the
		            // notification once it is tapped.
		            myNotification.defaults |= Notification.DEFAULT_SOUND;
		            myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		            myNotification.setLatestEventInfo(fContext, fContext.getResources().getString(R.string.app_name), Farsi.Convert(csstd.Message), pendingIntent); 
		    		
		            NotificationManager notificationManager = (NotificationManager)fContext.getSystemService(Context.NOTIFICATION_SERVICE);
		            // The random number is reused as the notification id, so each message shows as
		            // its own entry instead of replacing the previous one.
		            notificationManager.notify(notificationId, myNotification);
				}
			}catch(Exception ex){
				Log.d("Fenmeza Sync", "Notification:" + ex.getMessage());	
			}
	        
			// Local courses are read once, after the message step. Each remote course is matched
			// by Id with a linear scan of this array.
			Course.CourseData[] courseLocalData = course.getCoursesLocalData();
			for (int i=0; i<courseRemoteData.length; i++)
			{
				int foundLocalCourseIndex = -1;
				
				Log.d("Fenmeza Sync", "---Sync remote course " + i +" started");
				
				for(int j=0; j<courseLocalData.length; j++)
				{
					if ( courseLocalData[j].Id.equals(courseRemoteData[i].Id) )
					{
						foundLocalCourseIndex = j;
						break;
					}
				}
				
				Log.d("Fenmeza Sync", "---Sync remote course " + i +" found local : " + foundLocalCourseIndex);
				
				if (foundLocalCourseIndex == -1) //if course not found in local DB
				{
					//Get course from remote
					Course.CourseData newCourse = course.getCourseRemoteById(courseRemoteData[i].Id, true, true);			

					//Insert course into local storage
					course.insertCourseLocal (newCourse);
					
					// The course is read back from local storage so the notification below carries
					// the stored row's Id.
					Course.CourseData cd = course.getCourseById(courseRemoteData[i].Id);
					
					// This is sent for every inserted course, whether or not shouldNotify is set.
					Intent intent = new Intent(SYNC_NEWCOURSE);      
					fContext.sendBroadcast(intent);
					
					if (shouldNotify)
					{
						// Notification failures are ignored, so they do not interrupt the merge of
						// the remaining courses.
						try
						{
							//Notification Section
							Intent myIntent = new Intent(fContext, CourseFirstPageActivity.class);
							myIntent.putExtra("EXTRA_COURSE_ID", cd.Id.toString());
							// The course id as request code keeps each course's intent apart.
							PendingIntent pendingIntent = PendingIntent.getActivity(fContext, cd.Id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							
							Notification myNotification = new Notification(R.drawable.icon, "Darsname Notification", System.currentTimeMillis()); 
						    
							myNotification.defaults |= Notification.DEFAULT_SOUND;
						    myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						    myNotification.setLatestEventInfo(fContext, fContext.getResources().getString(R.string.app_name), Farsi.Convert(fContext.getResources().getString(R.string.new_course)), pendingIntent); 
							
						    NotificationManager notificationManager = (NotificationManager)fContext.getSystemService(Context.NOTIFICATION_SERVICE);
						    // A random id keeps several new-course notifications from replacing
						    // one another.
						    notificationManager.notify(new Random().nextInt(), myNotification);
						}
						catch (Exception e)
						{
							
						}
				    }
					
				}
				else //Course local data exist
				{
					// sst receives the save time returned by setRemoteUserCourseState, and that
					// time is stored locally, so both sides carry the same StateSavedTime after a
					// push. When both times are equal, no branch matches and the course is left
					// unchanged.
					Date sst=null;
					
					
					if (courseRemoteData[i].StateSavedTime == null) //Remote StateSavedTime empty => Result is unsaved
					{
							sst = course.setRemoteUserCourseState(courseRemoteData[i].Id, course.getLocalUserCourseState(courseLocalData[foundLocalCourseIndex].Id));
							course.updateCourseStateSavedTime(courseLocalData[foundLocalCourseIndex].Id, sst);
					}
					else if (courseRemoteData[i].StateSavedTime.after(courseLocalData[foundLocalCourseIndex].StateSavedTime)) //Remote StateSavedTime is newer => update local data
					{
							Course.UserCourseState courseRemoteState = course.getRemoteUserCourseState(courseRemoteData[i].Id);
							// If the server reports no state despite its newer time, the local
							// state is pushed instead.
							if (courseRemoteState != null)
								course.setLocalUserCourseState(courseLocalData[foundLocalCourseIndex].Id, courseRemoteState);
							else
							{
								sst = course.setRemoteUserCourseState(courseRemoteData[i].Id, course.getLocalUserCourseState(courseLocalData[foundLocalCourseIndex].Id));
								course.updateCourseStateSavedTime(courseLocalData[foundLocalCourseIndex].Id, sst);
							}
					}
					else if (courseRemoteData[i].StateSavedTime.before(courseLocalData[foundLocalCourseIndex].StateSavedTime)) //Remote StateSavedTime is older => keep the further progressed state
					{
							// For example, with the remote time at 10:00 and the local time at
							// 11:00, the remote state is taken only if its State ranks higher.
							Course.UserCourseState courseRemoteState = course.getRemoteUserCourseState(courseRemoteData[i].Id);
							
							// Progress is judged by enum ordinal, so reordering the State
							// constants changes which side wins. With no remote state the local
							// one is sent, as in the branch above.
							if (courseRemoteState != null && courseRemoteState.State.ordinal() > courseLocalData[foundLocalCourseIndex].State.ordinal())
							{
								course.setLocalUserCourseState(courseLocalData[foundLocalCourseIndex].Id, courseRemoteState);
							}
							else
							{
								sst = course.setRemoteUserCourseState(courseRemoteData[i].Id, course.getLocalUserCourseState(courseLocalData[foundLocalCourseIndex].Id));
								course.updateCourseStateSavedTime(courseLocalData[foundLocalCourseIndex].Id, sst);
							}
					}
					
				}
				Log.d("Fenmeza Sync", "---Sync remote course " + i +" ended");	
			}
			Log.d("Fenmeza Sync", "---Sync Ended");	
		}
		catch (Exception ex)
		{
			// The exception is rethrown so onPerformSync can classify it.
			Log.d("Fenmeza Sync", "---Sync Exception : "+ex.getMessage());
			LogToFile.WriteLog(ex);
			throw ex;
		}
		

	}
	
	/**
	 * The sync framework calls this on its own thread. An empty local store means a first full
	 * download, so SYNC_STARTED is broadcast and notifications for new courses are turned off.
	 * SYNC_FINISHED is broadcast only if Sync completes.
	 */
	@Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
       
        try {
        	Boolean notify = true;
        	
        	if (new Course (fContext).getCoursesLocalData().length <= 0)
        	{
        		Intent i = new Intent(SYNC_STARTED);
        		fContext.sendBroadcast(i);
        		
        		notify = false;
        	}
		
			Sync(account, mAccountManager, fContext, notify);
			
			Intent i = new Intent(SYNC_FINISHED);
			fContext.sendBroadcast(i);
			
		} catch (Exception e) {
			handleException(e, syncResult);
		}
		
    }

	/**
	 * Maps exceptions to SyncResult counters, which the sync manager reads afterwards:
	 * numIoExceptions counts as a soft error and numParseExceptions as a hard one.
	 * AuthenticatorException goes to numParseExceptions and HTTP AuthenticationException to
	 * numIoExceptions. OperationCanceledException and any unlisted type change no counter.
	 */
	private void handleException(Exception e, SyncResult syncResult) {
		if (e instanceof AuthenticatorException) {
			syncResult.stats.numParseExceptions++;
            Log.e(TAG, "AuthenticatorException", e);
        } else if (e instanceof OperationCanceledException) {
            Log.e(TAG, "OperationCanceledExcepion", e);
        } else if (e instanceof IOException) {
            Log.e(TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
        } else if (e instanceof AuthenticationException) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "AuthenticationException", e);
        } else if (e instanceof ParseException) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "ParseException", e);
        } else if (e instanceof JSONException) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "JSONException", e);
        }
		
	}
      
    
}
