/*
 * Binds the images of one folder from a list the activity owns, the same way the folder grid does,
 * and adds the check mark. Each bind asks the app's selected set whether the path is in it, so
 * after a tap changes that set, notifyDataSetChanged redraws every mark. A tap only reports its
 * position; the listener does the selecting.
 */
package org.drameria.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.custom.ActCusImagesSelect;

/**
 * Grid adapter for {@link ActCusImagesSelect}: one thumbnail per image of a gallery folder. The
 * images in app.getSelectedPuzzles() carry a check mark, and a tap goes to the select listener.
 */
public final class ImageAdapter extends BaseAdapter {

	final ActCusImagesSelect activity;
	final MyApp app;
	// The activity's own list, refilled in place when loaded.
	final List paths;
	private OnItemSelectListener2 onItemSelectListener;

	public ImageAdapter(ActCusImagesSelect activity, List paths) {
		this.activity = activity;
		this.paths = paths;
		// The app is read once; its selected set is queried again on each bind.
		app = (MyApp)activity.getApplicationContext();
	}

	public final void setOnItemSelectListener(OnItemSelectListener2 listener) {
		onItemSelectListener = listener;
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

		String path = (String)paths.get(position);
		holder.showThumbnail(path, false);
		// Both branches set the mark, since a recycled cell may still carry one from another path.
		if(app.getSelectedPuzzles().contains(path))
			holder.mark.setVisibility(View.VISIBLE);
		else
			holder.mark.setVisibility(View.GONE);
		holder.cell.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if(onItemSelectListener != null)
					onItemSelectListener.onItemSelected(position);
			}
		});
		return holder.cell;
	}
}
