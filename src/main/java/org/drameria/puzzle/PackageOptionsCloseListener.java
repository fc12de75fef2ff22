/*
 * Handles the close button of the package-options dialog; it adds no action, so the dialog simply
 * dismisses itself.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;

final class PackageOptionsCloseListener
	implements DialogInterface.OnClickListener
{

	public final void onClick(DialogInterface dialog, int which)
	{
	}

	PackageOptionsCloseListener(NewGameActivity ngactivity)
	{
		activity = ngactivity;
	}

	final NewGameActivity activity;
}
