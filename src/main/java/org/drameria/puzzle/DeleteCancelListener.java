/*
 * Handles the cancel button of the delete-package dialog; it does nothing, so the dialog just
 * closes.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;

final class DeleteCancelListener
	implements DialogInterface.OnClickListener
{

	public final void onClick(DialogInterface dialog, int which)
	{
	}

	DeleteCancelListener(NewGameActivity ngactivity)
	{
		activity = ngactivity;
	}

	final NewGameActivity activity;
}
