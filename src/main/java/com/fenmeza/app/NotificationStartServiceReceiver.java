/*
 * Starts NotificationService again each time the repeating broadcast scheduled by
 * ServiceUtility.startNotificationService arrives; nothing is read from the intent.
 */
package com.fenmeza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm; starts NotificationService.
 */
public class NotificationStartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, NotificationService.class));
	}
}
