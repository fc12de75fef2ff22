/*
 * Receives the long-pressed position; GridItemSelectListener toggles select mode with it.
 */
package org.drameria.adapter;

/**
 * Long press on a picture of {@link PictureGridAdapter}; returns true when the press is consumed.
 */
public interface OnItemSelectListener {

	boolean onItemSelect(int pos);
}
