package org.drameria.puzzle.custom;

import android.content.DialogInterface;

/**
 * Cancel button: the dialog closes by itself and the selection is kept.
 */
final class ActCusGrid$5 implements DialogInterface.OnClickListener {
	final ActCusGrid grid;

	ActCusGrid$5(ActCusGrid grid) {
	    this.grid = grid;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) { }
}
