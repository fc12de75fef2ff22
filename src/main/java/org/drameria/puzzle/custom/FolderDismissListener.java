/*
 * When a dialog of ActCusImagesFolder is dismissed, opens ActCusGrid and finishes the folder
 * activity, unless it is already finishing.
 */
package org.drameria.puzzle.custom;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dismiss listener for {@link ActCusImagesFolder}
 * 
 */

final class FolderDismissListener implements DialogInterface.OnDismissListener {

	final ActCusImagesFolder folder;
	
	FolderDismissListener(ActCusImagesFolder folder){
		this.folder = folder;
	}
	
	
	@Override
	public final void onDismiss(DialogInterface dialog) {

		if(folder==null || folder.isFinishing())
			return;
		
	    Intent intent = new Intent();
	    intent.setClass(folder, ActCusGrid.class);
	    folder.startActivity(intent);
	    folder.finish();
	}

}
