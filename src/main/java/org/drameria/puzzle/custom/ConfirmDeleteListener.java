/*
 * Starts a new DeleteSelectedTask on each confirm, since an AsyncTask instance can run only once;
 * the grid gives the task what to delete.
 */
package org.drameria.puzzle.custom;

import android.content.DialogInterface;

/**
 * Delete confirmation: removes the selected pictures in a DeleteSelectedTask.
 */
final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final ActCusGrid grid;

	ConfirmDeleteListener(ActCusGrid grid) {
	    this.grid = grid;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		(new DeleteSelectedTask(grid)).execute(new Void[0]);
	}
}
