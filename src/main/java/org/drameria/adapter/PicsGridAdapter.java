/*
 * Binds the current package's pictures from a list the activity owns, decoding each thumbnail from
 * the zip through GridItemHolder, and dims those past the given level. A tap reports the position,
 * which is also the zip entry index, to the pic click listener.
 */
package org.drameria.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.drameria.puzzle.ActPicsGrid;

/**
 * Grid adapter for {@link ActPicsGrid}: one thumbnail per picture of the current package, read
 * from its zip. The paths are "<code>/<zip entry name>" and a position is the zip entry index.
 * Pictures past the given level are dimmed.
 */
public final class PicsGridAdapter extends BaseAdapter {

	final ActPicsGrid activity;
	// The activity's own list, refilled in place when the paths are loaded.
	final ArrayList paths;
	/**
	 * Highest position shown at full alpha; fixed for the adapter's life.
	 */
	final int level;
	private OnPicClickListener onPicClickListener;

	public PicsGridAdapter(ActPicsGrid activity, ArrayList paths, int level) {
		this.activity = activity;
		this.paths = paths;
		this.level = level;
	}

	public final void setOnPicClickListener(OnPicClickListener listener) {
		onPicClickListener = listener;
	}

	public final int getCount() {
		return paths.size();
	}

	public final Object getItem(int position) {
		return paths.get(position);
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

		// true: the path names an entry of the package zip, not a file.
		holder.showThumbnail((String)paths.get(position), true);
		// Same alpha as the locked pages of the preview.
		if(position > level)
			holder.image.setAlpha(100);
		else
			holder.image.setAlpha(255);
		holder.cell.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if(onPicClickListener != null)
					onPicClickListener.onPicClick(position);
			}
		});
		return holder.cell;
	}
}
