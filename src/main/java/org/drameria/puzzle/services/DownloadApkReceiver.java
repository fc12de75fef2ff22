/*
 * Holds the action suffix that DownloadApkService sends its size reports under and ActMain listens
 * for.
 */
package org.drameria.puzzle.services;

import android.content.BroadcastReceiver;

/**
 * Told as the new apk downloads ("INTENT_EXTRA_LONG_DOWNLOADED_SIZE" and
 * "INTENT_EXTRA_LONG_TOTAL_SIZE", Long; equal once it is complete). ActMain registers it for
 * getPackageName() + downloadApkAction.
 */
public abstract class DownloadApkReceiver extends BroadcastReceiver {
	public static final String downloadApkAction = ".DOWNLOAD_APK";
}
