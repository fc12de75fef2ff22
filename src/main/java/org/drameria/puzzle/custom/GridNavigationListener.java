/*
 * Handles the selection spinner in ActCusGrid's action bar: entry 0 is the count label, entry 1
 * selects every picture path and entry 2 clears the selection, flips select mode and removes the
 * spinner.
 */
package org.drameria.puzzle.custom;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.OnNavigationListener;
import android.view.View;

/**
 * A navigation list click listener for {@link ActCusGrid}
 * 
 */
final class GridNavigationListener implements OnNavigationListener {

	final ActCusGrid grid;
	
	GridNavigationListener(ActCusGrid grid){
		this.grid = grid;
	}
	
	@Override
	public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
		
		// While the progress bar is visible, every choice is ignored.
		if(grid.progressBar.getVisibility()==View.VISIBLE)
			return false;
		
		switch(itemPosition){
		case 0:
			break;
		case 1:
			// Paths are added to the existing set, and the label shows its size afterwards, e.g.
			// 12 paths give "12 " plus selectLabel; the spinner then returns to entry 0 so the
			// count stays shown.
			grid.selectedItems.addAll(grid.app.getPicPaths());

			grid.spinnerItems[0] = grid.selectedItems.size() + " "+grid.selectLabel;
			grid.spinnerAdapter.notifyDataSetChanged();
			grid.actionBar.setSelectedNavigationItem(0);
			
		    grid.adapter.setSelectedItems(grid.selectedItems);
		    grid.adapter.notifyDataSetChanged();
			
			break;
		case 2:
			grid.selectedItems.clear();
			
			grid.selectMode = !grid.selectMode;
			
			grid.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        grid.onPrepareOptionsMenu(grid.menu);
	        
		    grid.adapter.setSelectMode(grid.selectMode);
		    grid.adapter.setSelectedItems(grid.selectedItems);
		    grid.adapter.notifyDataSetChanged();
			
			break;
			
		default:break;
		}
		
		return false;
	}

}
