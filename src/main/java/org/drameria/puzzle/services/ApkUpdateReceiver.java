/*
 * Holds the action suffix shared by ApkUpdateService, which sends it, and ActMain, which listens
 * for it.
 */
package org.drameria.puzzle.services;

import android.content.BroadcastReceiver;

/**
 * Told when the newest app version code has been read into "apk.newversion.code". ActMain
 * registers it for getPackageName() + appsUpdateAction.
 */
public abstract class ApkUpdateReceiver extends BroadcastReceiver {
	public static final String appsUpdateAction = ".APK_UPDATE";
}
