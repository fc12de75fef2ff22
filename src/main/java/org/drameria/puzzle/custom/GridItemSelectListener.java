/*
 * Switches the custom grid in or out of select mode on a long press, keeping the grid's flag,
 * selection, action bar, menu and adapter in step.
 */
package org.drameria.puzzle.custom;

import android.support.v7.app.ActionBar;
import android.view.View;

import org.drameria.adapter.OnItemSelectListener;

/**
 * Long-press handler that toggles select mode. Entering it selects the pressed picture and shows
 * the count spinner. Leaving it clears the selection. Ignored while loading.
 */
final class GridItemSelectListener implements OnItemSelectListener {
	final ActCusGrid grid;

	GridItemSelectListener(ActCusGrid grid) {
	    this.grid = grid;
	}

	@Override
	public final boolean onItemSelect(int pos) {
		// False leaves the press unconsumed, so its release still reaches the tap handler, which
		// also ignores it while loading.
		if (grid.progressBar.getVisibility() == View.VISIBLE) return false;
		grid.selectMode = !grid.selectMode;
		if (grid.selectMode) {
			grid.selectedItems.add((String) grid.app.getPicPaths().get(pos));
			grid.spinnerItems[0] = grid.selectedItems.size() + " " + grid.selectLabel;
			grid.spinnerAdapter.notifyDataSetChanged();
			grid.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// Shows the count label, item 0 of the spinner.
			grid.actionBar.setSelectedNavigationItem(0);
		}
		else {
			grid.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			grid.selectedItems.clear();
		}
		// After each toggle, refresh which menu items are visible and push the new mode and
		// selection to the adapter.
		grid.onPrepareOptionsMenu(grid.menu);
		grid.adapter.setSelectMode(grid.selectMode);
		grid.adapter.setSelectedItems(grid.selectedItems);
		grid.adapter.notifyDataSetChanged();
		// Consumed, so the release is not also taken as a tap.
		return true;
	}
}
