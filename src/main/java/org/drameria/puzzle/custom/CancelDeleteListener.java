/*
 * The click does nothing; grid is stored but never read, so select mode and the selection stay as
 * they were.
 */
package org.drameria.puzzle.custom;

import android.content.DialogInterface;

/**
 * Cancel button: the dialog closes by itself and the selection is kept.
 */
final class CancelDeleteListener implements DialogInterface.OnClickListener {
	final ActCusGrid grid;

	CancelDeleteListener(ActCusGrid grid) {
	    this.grid = grid;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) { }
}
