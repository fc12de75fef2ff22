/*
 * Finds, off the UI thread, one cover image for each gallery folder that still holds images not
 * yet imported, and gives the list to the folder activity. onPreExecute shows the progress bar.
 * doInBackground filters the app's grouped gallery map against the database. onPostExecute
 * replaces the activity's folderPaths and refreshes the grid.
 */
package org.drameria.puzzle.custom;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.drameria.database.DatabaseHelper;

/**
 * Builds the folder list: for each gallery folder, the first image not yet imported.
 */
final class LoadFoldersTask extends AsyncTask<Void, Void, List> {
	final ActCusImagesFolder folder;

	LoadFoldersTask(ActCusImagesFolder folder) {
	    this.folder = folder;
	}

	@Override
	protected void onPreExecute() {
		folder.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected List doInBackground(Void... params) {
		HashMap imageMap = folder.app.getGalleryImagesGrouped();
		// remove images already stored in the database
		Set<String> keySet = new HashSet<String>(imageMap.keySet());
		List imported = null;
		List folderPaths = new ArrayList();
		SQLiteDatabase db = (new DatabaseHelper(folder, folder.app.getCustomDataPath())).getReadableDatabase();
		// These are the original paths already recorded in the custom database. Images among them
		// are dropped from every folder's list.
		imported = DatabaseHelper.getOriginalPaths(db);
		db.close();
		// The loop walks a copy of the keys, so removing entries from imageMap inside it does not
		// disturb the iteration.
		for (String name : keySet) {
			List currentList = (List)imageMap.get(name);
			// removeAll compares with equals, so a gallery path is dropped only when it matches a
			// stored original path exactly.
			currentList.removeAll(imported);
			// Folders left empty are removed. The others contribute their first remaining image.
			if (currentList.isEmpty())
				imageMap.remove(name);
			else {
				imageMap.put(name, currentList);
				// The result order follows the HashSet's iteration, not any sort.
				folderPaths.add((String) currentList.get(0));
			}
		}
		return folderPaths;
	}

	@Override
	protected void onPostExecute(List result) {
		if (folder == null || folder.isFinishing()) return;
		folder.progressBar.setVisibility(View.GONE);
		folder.folderPaths.clear();
		folder.folderPaths.addAll(result);
		folder.folderAdapter.notifyDataSetChanged();
		// Scrolls to the last folder when any exist.
		if (folder.folderPaths != null && folder.folderPaths.size() > 0)
			folder.folderGrid.setSelection(folder.folderPaths.size() - 1);
	}
}
