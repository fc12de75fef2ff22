/*
 * Turns a folder-grid position into the path at that index of folderPaths and passes its parent
 * directory as the "folder" extra. The folder list finishes itself, so leaving the selection
 * screen does not come back to it.
 */
package org.drameria.puzzle.custom;

import android.content.Intent;
import android.os.Bundle;

import org.drameria.adapter.OnFolderClickListener;
import org.drameria.puzzle.PuzzleUtils;

/**
 * Opens ActCusImagesSelect for the directory holding the clicked image. Positions beyond
 * folderPaths are ignored.
 */
final class FolderClickListener implements OnFolderClickListener {
	final ActCusImagesFolder folder;

	FolderClickListener(ActCusImagesFolder folder) {
	    this.folder = folder;
	}

	@Override
	public final void onFolderClick(int pos) {
		if (folder.folderPaths != null && pos < folder.folderPaths.size()) {
			String path = (String) folder.folderPaths.get(pos);
			Intent intent = new Intent();
			intent.setClass(folder, ActCusImagesSelect.class);
			Bundle mBundle1 = new Bundle();  
			mBundle1.putString("folder", PuzzleUtils.getParentDir(path));
			intent.putExtras(mBundle1);
			folder.startActivity(intent);
			folder.finish();
		}
	}
}
