/*
 * Stand-in for Google Analytics' EasyTracker (com.google.analytics.tracking.android), an analytics
 * service that Maven Central does not serve. It records nothing and sends nothing; it only lets the
 * activities' onStart and onStop calls run.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
