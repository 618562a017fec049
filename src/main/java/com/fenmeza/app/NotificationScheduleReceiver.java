/*
 * On any broadcast it receives, arms a repeating inexact RTC_WAKEUP alarm that broadcasts to
 * NotificationStartServiceReceiver. The first broadcast comes 60 seconds from now and then repeats
 * about every REPEAT_TIME ms. FLAG_CANCEL_CURRENT cancels the previous matching PendingIntent, so
 * receiving the broadcast again re-arms one alarm rather than adding another.
 */
package com.fenmeza.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotificationScheduleReceiver extends BroadcastReceiver {

	/**
	 * Interval in milliseconds, 60000 being one minute. Since the alarm is inexact, the system may
	 * shift the actual firings.
	 */
	public static final long REPEAT_TIME = 60000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 
		Intent i = new Intent(context, NotificationStartServiceReceiver.class);
		  
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i,  PendingIntent.FLAG_CANCEL_CURRENT);

		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 60);
		
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), REPEAT_TIME , pending);
	}

}
