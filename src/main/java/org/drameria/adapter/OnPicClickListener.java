/*
 * Called from each cell's tap with its position and nothing else.
 */
package org.drameria.adapter;

/**
 * Tap on a picture of {@link PicsGridAdapter}; pos is the grid position, which is the zip entry
 * index.
 */
public interface OnPicClickListener {

	void onPicClick(int pos);
}
