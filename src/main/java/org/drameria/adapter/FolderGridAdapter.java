/*
 * Feeds a folder grid from a list the activity owns. getView binds one cell per path and reuses a
 * recycled cell's GridItemHolder through its tag. It loads the thumbnail and file name and
 * forwards a tap with its position to the folder click listener. Each tap reads the listener at
 * that moment, so it may be set at any time. After refilling the list, the activity calls
 * notifyDataSetChanged so the grid rebinds.
 */
package org.drameria.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.drameria.puzzle.PuzzleUtils;
import org.drameria.puzzle.custom.ActCusImagesFolder;

/**
 * Grid adapter for {@link ActCusImagesFolder}: one cell per gallery folder, showing the folder's
 * first image not yet imported under the folder's name.
 */
public final class FolderGridAdapter extends BaseAdapter {

	final ActCusImagesFolder activity;
	// The activity's own list of first images, refilled in place when loaded.
	final List firstImagePaths;
	private OnFolderClickListener onFolderClickListener;

	public FolderGridAdapter(ActCusImagesFolder activity, List firstImagePaths) {
		this.activity = activity;
		this.firstImagePaths = firstImagePaths;
	}

	public final void setOnFolderClickListener(OnFolderClickListener listener) {
		onFolderClickListener = listener;
	}

	public final int getCount() {
		return firstImagePaths.size();
	}

	public final Object getItem(int position) {
		return firstImagePaths.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(final int position, View convertView, ViewGroup parent) {
		GridItemHolder holder;
		// A null convertView means there is no cell to reuse; otherwise the tag set by the
		// holder's constructor gives back its views.
		if(convertView == null)
			holder = new GridItemHolder(activity);
		else
			holder = (GridItemHolder)convertView.getTag();

		String path = (String)firstImagePaths.get(position);
		// false: the path is a file on the device, not a zip entry.
		holder.showThumbnail(path, false);
		holder.name.setText(PuzzleUtils.getFileName(path));
		// The holder creates the name hidden, so each bind shows it again.
		holder.name.setVisibility(View.VISIBLE);
		holder.cell.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if(onFolderClickListener != null)
					onFolderClickListener.onFolderClick(position);
			}
		});
		return holder.cell;
	}
}
