/*
 * Receives only the tapped position; the implementer updates the selection itself.
 */
package org.drameria.adapter;

/**
 * Tap on an image of {@link ImageAdapter}, which selects or deselects it.
 */
public interface OnItemSelectListener2 {

	void onItemSelected(int position);
}
