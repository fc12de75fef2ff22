package org.drameria.puzzle.services;

import android.content.BroadcastReceiver;

/**
 * Told when the package list has been read and after each package icon is fetched. Screens
 * register it for getPackageName() + downloadIconAction.
 */
public abstract class DownloadIconReceiver extends BroadcastReceiver {
	public static final String downloadIconAction = ".DOWNLOAD_ICON";
}
