/*
 * Handles a tap on the custom pictures grid through the state ActCusGrid exposes: progress bar,
 * select flag, selected set, spinner and adapter. Outside select mode it opens ActPreview on the
 * tapped custom picture and finishes the grid.
 */
package org.drameria.puzzle.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.drameria.adapter.OnItemClickListener;
import org.drameria.puzzle.ActPreview;

/**
 * Tap handler. It is ignored while loading. In select mode it toggles the tapped path in the
 * selection and updates the counter.
 */
final class GridItemClickListener implements OnItemClickListener {
	final ActCusGrid grid;

	GridItemClickListener(ActCusGrid grid) {
	    this.grid = grid;
	}

	@Override
	public final void onItemClick(int pos) {
		if (grid.progressBar.getVisibility() == View.VISIBLE) return;
		if (grid.selectMode) {
			String path = (String) grid.app.getPicPaths().get(pos);
			if (grid.selectedItems.contains(path))
				grid.selectedItems.remove(path);
			else
				grid.selectedItems.add(path);
			// Spinner item 0 is the count label: with three paths selected it reads "3 " followed
			// by selectLabel.
			grid.spinnerItems[0] = grid.selectedItems.size() + " " + grid.selectLabel;
			grid.spinnerAdapter.notifyDataSetChanged();
			// The same set is handed over again; notifyDataSetChanged then redraws the marks from
			// it.
			grid.adapter.setSelectedItems(grid.selectedItems);
			grid.adapter.notifyDataSetChanged();
		}
		else {
			Intent intent = new Intent();
			intent.setClass(grid, ActPreview.class);
			Bundle mBundle1 = new Bundle();  
			mBundle1.putBoolean("isCustom", true);
			mBundle1.putString("currentCustomPic", (String) grid.app.getPicPaths().get(pos));
			intent.putExtras(mBundle1);
			grid.startActivity(intent);
			grid.finish();
		}
	}
}
