/*
 * Lets the account manager reach FenmezaAuthenticator: onCreate builds it once, and onBind returns
 * its binder, which relies on onCreate having already run.
 */
package com.fenmeza.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds FenmezaAuthenticator for the account manager.
 */
public class FenmezaAuthenticatorService extends Service {
	private FenmezaAuthenticator authenticator;

	@Override
	public void onCreate() {
		authenticator = new FenmezaAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
