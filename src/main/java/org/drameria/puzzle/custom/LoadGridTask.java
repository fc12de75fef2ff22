/*
 * Refreshes the picture grid. The background step deletes the thumbnails folder and loads the
 * picture list. The UI step builds a new PictureGridAdapter with its select and click listeners,
 * then scrolls to the end.
 */
package org.drameria.puzzle.custom;

import android.os.AsyncTask;
import android.view.View;

import org.drameria.adapter.PictureGridAdapter;

/**
 * Loads the grid. It clears the thumbnails directory and fetches the picture paths off the UI
 * thread, then builds the adapter and listeners.
 */
final class LoadGridTask extends AsyncTask<Void, Void, Void> {
	final ActCusGrid grid;

	LoadGridTask(ActCusGrid grid) {
		this.grid = grid;
	}

	@Override
	protected void onPreExecute() {
		grid.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A failure while deleting thumbnails is only logged, and loading still continues.
		try {
			// delete all thumbnail files
			grid.deleteDirectory(grid.app.getThumbnailsPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// load the picture paths
		grid.app.getPicPaths();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Nothing is built if the activity is already finishing when loading completes.
		if (grid == null || grid.isFinishing()) return;
		// A fresh adapter is made on every run, so its listeners are attached each time, after it
		// is set on the view.
		grid.adapter = new PictureGridAdapter(grid);
		grid.gridView.setAdapter(grid.adapter);
		grid.adapter.setOnItemSelectListener(new GridItemSelectListener(grid));
		grid.adapter.setOnItemClickListener(new GridItemClickListener(grid));
		grid.progressBar.setVisibility(View.GONE);
		grid.adapter.notifyDataSetChanged();
		// Scrolls to the last picture when there is at least one.
		if (grid.app.getPicPaths() != null && grid.app.getPicPaths().size() > 0)
			grid.gridView.setSelection(grid.app.getPicPaths().size() - 1);
	}
}
