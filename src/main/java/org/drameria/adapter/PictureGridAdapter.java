/*
 * Binds the app's list of custom pictures, read live from app.getPicPaths() on every call, so
 * count, item and view agree with that list after a deletion. The grid activity toggles selectMode
 * and passes its selected set, and the adapter only reads them to show marks. Taps and long
 * presses are reported by position to the two listeners.
 */
package org.drameria.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Set;

import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.custom.ActCusGrid;

/**
 * Grid adapter for {@link ActCusGrid}: one thumbnail per custom picture in app.getPicPaths(). A
 * tap goes to the item click listener and a long press to the item select listener; in select
 * mode the selected paths carry a check mark.
 */
public final class PictureGridAdapter extends BaseAdapter {

	final ActCusGrid activity;
	final MyApp app;
	boolean selectMode;
	/**
	 * Null until setSelectedItems is called; the && at the bind reads it only while selectMode is
	 * true.
	 */
	Set selectedItems;
	private OnItemSelectListener onItemSelectListener;
	private OnItemClickListener onItemClickListener;

	public PictureGridAdapter(ActCusGrid activity) {
		this.activity = activity;
		app = (MyApp)activity.getApplicationContext();
	}

	public final void setOnItemSelectListener(OnItemSelectListener listener) {
		onItemSelectListener = listener;
	}

	public final void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public final void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public final void setSelectedItems(Set selectedItems) {
		this.selectedItems = selectedItems;
	}

	public final int getCount() {
		// Read through the app each time: deleting removes the paths from that list.
		return app.getPicPaths().size();
	}

	/**
	 * The position must be below getCount, which reads the same list.
	 */
	public final Object getItem(int position) {
		return app.getPicPaths().get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(final int position, View convertView, ViewGroup parent) {
		GridItemHolder holder;
		if(convertView == null)
			holder = new GridItemHolder(activity);
		else
			holder = (GridItemHolder)convertView.getTag();

		String path = (String)app.getPicPaths().get(position);
		holder.showThumbnail(path, false);
		if(selectMode && selectedItems.contains(path))
			holder.mark.setVisibility(View.VISIBLE);
		else
			holder.mark.setVisibility(View.GONE);
		holder.cell.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if(onItemClickListener != null)
					onItemClickListener.onItemClick(position);
			}
		});
		holder.cell.setOnLongClickListener(new View.OnLongClickListener() {
			public final boolean onLongClick(View v) {
				// False without a listener or when the listener declines, and then the release
				// still counts as a tap.
				return onItemSelectListener != null && onItemSelectListener.onItemSelect(position);
			}
		});
		return holder.cell;
	}
}
