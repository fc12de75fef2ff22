/*
 * Holds the action suffix under which DownloadZipService sends download percentages to the
 * screens.
 */
package org.drameria.puzzle.services;

import android.content.BroadcastReceiver;

/**
 * Told as a package file downloads ("INTENT_EXTRA_INT_DOWNLOADING_PERCENT", Integer). Screens
 * register it for getPackageName() + downloadZipAction.
 */
public abstract class DownloadZipReceiver extends BroadcastReceiver {
	public static final String downloadZipAction = ".DOWNLOAD_ZIP";
}
