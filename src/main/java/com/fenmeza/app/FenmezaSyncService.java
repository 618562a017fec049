/*
 * Creates one FenmezaSyncAdapter per process and hands its binder to the sync framework.
 */
package com.fenmeza.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FenmezaSyncService extends Service {
	private static final Object sSyncAdapterLock = new Object();
    private static FenmezaSyncAdapter sSyncAdapter  = null;
    

	@Override
	public void onCreate() {
		// The lock stops concurrent onCreate calls from building two adapters.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new FenmezaSyncAdapter(getApplicationContext(), true);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {

		return sSyncAdapter.getSyncAdapterBinder();
	}

}
