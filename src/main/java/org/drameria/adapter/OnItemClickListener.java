/*
 * Receives the tapped position; GridItemClickListener previews or toggles that picture.
 */
package org.drameria.adapter;

/**
 * Tap on a picture of {@link PictureGridAdapter}.
 */
public interface OnItemClickListener {

	void onItemClick(int pos);
}
