/*
 * Handles ActCusImagesSelect's spinner: entry 1 adds every path of the current folder to the
 * shared selection, entry 2 removes them, and both set the spinner back to entry 0 so the count
 * label stays shown.
 */
package org.drameria.puzzle.custom;

import android.support.v7.app.ActionBar.OnNavigationListener;

import java.util.List;

/**
 * A navigation list click listener for {@link ActCusImagesSelect}
 * 
 */
final class SelectNavigationListener implements OnNavigationListener {

	final ActCusImagesSelect select;
	
	SelectNavigationListener(ActCusImagesSelect select){
		this.select = select;
	}
	
	@Override
	public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
		
		switch(itemPosition){
		case 0:
			break;
		case 1:
			List<String> folder = (List<String>) select.app.getGalleryImagesGrouped().get(select.folderName);
			// When the count already equals the folder size nothing is added; otherwise the count
			// becomes the folder size, e.g. 4 of 10 selected becomes 10.
			if(folder.size()!=select.selectedCount){
				select.selectedCount = folder.size();
				select.app.getSelectedPuzzles().addAll(folder);
				select.spinnerItems[0] = select.selectedCount + " "+select.spinnerLabel;
				select.actionBar.setSelectedNavigationItem(0);
				select.spinnerAdapter.notifyDataSetChanged();
			    select.adapter.notifyDataSetChanged();
			}
			else{
				select.actionBar.setSelectedNavigationItem(0);
			}
			break;
		case 2:
			// With paths selected, every path of this folder leaves the shared set and the count
			// drops to zero.
			if(select.selectedCount>0){
				List<String> folder2 = (List<String>) select.app.getGalleryImagesGrouped().get(select.folderName);
				select.selectedCount = 0;
				select.app.getSelectedPuzzles().removeAll(folder2);
				select.spinnerItems[0] = select.selectedCount + " "+select.spinnerLabel;
				select.actionBar.setSelectedNavigationItem(0);
				select.spinnerAdapter.notifyDataSetChanged();
			    select.adapter.notifyDataSetChanged();
			}
			else{
				select.actionBar.setSelectedNavigationItem(0);
			}
			
			break;
			
		default:break;
		}
		
		
		
		return false;
	}

}
