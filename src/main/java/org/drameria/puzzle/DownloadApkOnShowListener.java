/*
 * Starts DownloadApkService as soon as the dialog it is attached to is shown, using the ActMain
 * activity given to the constructor as the context.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;
import android.content.Intent;

import org.drameria.puzzle.services.DownloadApkService;

final class DownloadApkOnShowListener
	implements android.content.DialogInterface.OnShowListener
{

	public final void onShow(DialogInterface dialog)
	{
		Intent intent = new Intent(activity, DownloadApkService.class);
		activity.startService(intent);
	}

	DownloadApkOnShowListener(ActMain mainActivity)
	{
		activity = mainActivity;
	}

	final ActMain activity;
}
