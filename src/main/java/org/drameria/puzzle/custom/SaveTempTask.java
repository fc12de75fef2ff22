package org.drameria.puzzle.custom;

import android.os.AsyncTask;

/**
 * Saves the edited picture and returns, for {@link ActCusEditPic}
 * 
 */
final class SaveTempTask extends AsyncTask {

	final ActCusEditPic editPic;
	
	SaveTempTask(ActCusEditPic actCusEditPic) {
		editPic = actCusEditPic;
	}

	@Override
	final protected Object doInBackground(Object... unused) {
		// Runs on the background thread in this order, so the grid is opened only after the file
		// is saved.
		ActCusEditPic.saveCroppedPicture(editPic);
		
		editPic.returnToGrid();
		
		return null;
	}

	
}
