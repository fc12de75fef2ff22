/*
 * Handles the close button of the downloading-options dialog; it adds no action, so the dialog
 * simply dismisses itself.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;

final class DownloadingOptionsCloseListener
	implements DialogInterface.OnClickListener
{

	public final void onClick(DialogInterface dialog, int which)
	{
	}

	DownloadingOptionsCloseListener(NewGameActivity ngactivity)
	{
		activity = ngactivity;
	}

	final NewGameActivity activity;
}
