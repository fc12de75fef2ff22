/*
 * Receives the tapped cell's position; FolderClickListener opens that folder's images.
 */
package org.drameria.adapter;

/**
 * Tap on a folder of {@link FolderGridAdapter}.
 */
public interface OnFolderClickListener {

	void onFolderClick(int pos);
}
