/*
 * Holds the action suffix that NetworkAvailableService sends its network state under.
 */
package org.drameria.puzzle.services;

import android.content.BroadcastReceiver;

/**
 * Told whether the network is up ("IS_AVAILABLE", Boolean; "ERROR_MSG", String, when it is not).
 * Screens register it for getPackageName() + ACTION_AVAILABLE.
 */
public abstract class NetworkAvailableReceiver extends BroadcastReceiver {
	public static final String ACTION_AVAILABLE = ".NETWORK_AVAILABLE";
}
