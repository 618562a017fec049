/*
 * When started, reads from DarsnameNotification the entries not yet notified as of now and posts
 * one status-bar notification per entry. Tapping a notification opens a screen chosen by its type:
 * CoursesActivity for Message, CourseFirstPageActivity for NewCourse, otherwise LessonActivity or
 * QuizeActivity depending on the content's type. Each entry is then marked notified, and Expire
 * entries also have their content passed to Content.reviewAgain with false. START_NOT_STICKY keeps
 * the system from restarting the service after it is killed, and binding hands back a binder that
 * returns this instance.
 */
package com.fenmeza.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenmeza.common.Farsi;

import java.util.Date;

public class NotificationService extends Service {

	/**
	 * Returned from onBind, so a local client can call getService to get this instance.
	 */
	private final IBinder mBinder = new NotificationServiceBinder();
	
	public class NotificationServiceBinder extends Binder {
		NotificationService getService() {
		      return NotificationService.this;
		    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d("++++========++","+++=====++ Notification Service Start");
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		DarsnameNotification dn = new DarsnameNotification(getApplicationContext());
		
		
		DarsnameNotification.NotificationData[] notificationDatas = dn.getUnNotifiedNotificationByDate(new Date());
		
		for (int i = 0; i < notificationDatas.length; i++) {
		
			 Notification myNotification = new Notification(R.drawable.icon,"Darsname Notification", System.currentTimeMillis());
		
			 Intent myIntent;
			 
			 if(notificationDatas[i].NotificationType==DarsnameNotification.NotificationType.Message)
			 {
				 myIntent =  new Intent(this.getApplicationContext(), CoursesActivity.class);
				 myIntent.putExtra("EXTRA_MESSAGE", notificationDatas[i].Message);
			 }
			 else if(notificationDatas[i].NotificationType==DarsnameNotification.NotificationType.NewCourse)
			 {
				 myIntent =  new Intent(this.getApplicationContext(), CourseFirstPageActivity.class);
				 myIntent.putExtra("EXTRA_COURSE_ID", notificationDatas[i].ContentId.toString());
			 }
			 else
			 {
				 // Any type other than Message or NewCourse, Expire included, ends up here. The
				 // content row found by ContentId decides between the lesson and quiz screens.
				 Content c = new Content(getApplicationContext());
		 
				 Content.ContentData cd = c.getContentByContentId(notificationDatas[i].ContentId);
		
				 if(cd.Type==Content.ContentType.Lesson)
				 {
					 myIntent =  new Intent(this.getApplicationContext(), LessonActivity.class);
					 myIntent.putExtra("EXTRA_CONTENT_ID", cd.Id.toString());
					 myIntent.putExtra("EXTRA_CONTENT_NAME", cd.Name);
				 }
				 else
				 {
					 myIntent =  new Intent(this.getApplicationContext(), QuizeActivity.class);
					 myIntent.putExtra("EXTRA_CONTENT_ID", cd.Id.toString());
					 myIntent.putExtra("EXTRA_CONTENT_STATE", cd.State.ordinal());
				 }
			 }
			 
		
			 // The entry Id as request code keeps each entry's intent apart from the others.
			 PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), notificationDatas[i].Id, myIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
		
			 myNotification.defaults |= Notification.DEFAULT_SOUND;
			 // Auto-cancel removes the notification from the bar once it is tapped.
			 myNotification.flags |= Notification.FLAG_AUTO_CANCEL; 
		
			 myNotification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name),
			 		Farsi.Convert(notificationDatas[i].Message), pendingIntent);
		
			 // The entry Id is also the notification id, so a second notify with the same Id
			 // replaces the first instead of stacking.
			 notificationManager.notify(notificationDatas[i].Id, myNotification);
			 
			 // Marked after posting, so the next run's query leaves this entry out.
			 dn.setNotificationNotified(notificationDatas[i].Id);
			 
			 if(notificationDatas[i].NotificationType==DarsnameNotification.NotificationType.Expire) 
			 {
				 (new Content(getApplicationContext())).reviewAgain(notificationDatas[i].ContentId, false);
			 }
		}
		
		Log.d("++++========++","+++=====++ Notification Service End");
		
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
