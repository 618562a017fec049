/*
 * Small static utilities: a connectivity check and a parser for the timestamp format used in
 * stored data.
 */
package com.fenmeza.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {

	public static Boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline; a network that exists but is not
		// connected also gives false.
		return info != null && info.isConnected();
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; empty or unparseable text gives null, which Sync reads as
	 * "unsaved".
	 */
	public static Date stringToDate(String text) {
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe;
			// parsing uses the device's default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (Exception e) {
			return null;
		}
	}
}
