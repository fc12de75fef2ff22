/*
 * onCreate registers a connectivity listener that lasts until onDestroy. Both that listener and
 * each start call checkNetwork, which compares the state with the last one told and broadcasts
 * only on a change.
 */
package org.drameria.puzzle.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.drameria.puzzle.MyApp;

/**
 * Tells the screens whether the network is up ("IS_AVAILABLE"; "ERROR_MSG" when it is not) when
 * started and again whenever that changes while it lives. Each time the network is up it starts
 * UpdatePuzzlesXmlService, which reads the content server's package list.
 */
public class NetworkAvailableService extends Service {

	private BroadcastReceiver connectivityReceiver;

	/**
	 * What the screens were last told; null until the first check.
	 */
	private Boolean networkAvailable;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkNetwork();
			}
		};
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Clearing the remembered state makes every start broadcast the current state and, when
		// the network is up, start UpdatePuzzlesXmlService again.
		networkAvailable = null;
		checkNetwork();
		// START_STICKY means a killed service is recreated, and the connectivity listener comes
		// back with it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
	}

	// tells the screens only when the state differs from what they were last told
	private void checkNetwork() {
		boolean available = ((MyApp) getApplication()).isNetworkAvailable();
		// E.g. down, then up, then up again: the first two calls broadcast, and the third returns
		// here.
		if (networkAvailable != null && networkAvailable.booleanValue() == available) {
			return;
		}
		networkAvailable = available;
		Intent intent = new Intent(getPackageName() + NetworkAvailableReceiver.ACTION_AVAILABLE);
		intent.putExtra("IS_AVAILABLE", available);
		if (!available) {
			intent.putExtra("ERROR_MSG", "The network is not available.");
		}
		sendBroadcast(intent);
		if (available) {
			// Each change to up starts a read of the package list, so a flapping connection starts
			// several, which the IntentService queues.
			startService(new Intent(this, UpdatePuzzlesXmlService.class));
		}
	}
}
