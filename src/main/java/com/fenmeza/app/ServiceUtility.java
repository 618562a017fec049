/*
 * Static helpers for background services: one checks by class name whether a service is running,
 * and the other starts NotificationService and schedules it to repeat.
 */
package com.fenmeza.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ServiceUtility {

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and className must be the fully
		// qualified class name to match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Starts NotificationService now and repeats it every interval ms through
	 * NotificationStartServiceReceiver.
	 */
	public static void startNotificationService(Context context, long interval) {
		context.startService(new Intent(context, NotificationService.class));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent made by any earlier
		// call, so calling again resets the schedule instead of adding a second one.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0,
				new Intent(context, NotificationStartServiceReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		// The first repeat comes one interval from now because the service was just started
		// directly; RTC_WAKEUP wakes the device, and inexact repeating lets the system batch the
		// alarm.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pending);
	}
}
