/*
 * Builds the three views of a cell once, and the adapters reuse them through the cell's tag.
 * showThumbnail is the only way a picture gets in: it shows a cached bitmap at once or starts a
 * ThumbnailTask. The path stored in the image's tag tells that task whether its result still
 * belongs to this cell.
 */
package org.drameria.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.drameria.puzzle.MyApp;

/**
 * Views of one grid cell, built in code and kept in the cell's tag: a square thumbnail a third of
 * the screen wide, a check mark over its top-right corner and a name over its bottom. The mark
 * and the name start hidden.
 */
final class GridItemHolder {

	final MyApp app;
	final int size;
	final FrameLayout cell;
	final ImageView image;
	final ImageView mark;
	final TextView name;

	GridItemHolder(Context context) {
		app = (MyApp)context.getApplicationContext();
		// On a 720 px wide screen size is 240, both the cell height and the size the thumbnail is
		// sampled for.
		size = app.displayMetrics.widthPixels / 3;
		cell = new FrameLayout(context);
		cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mark = new ImageView(context);
		mark.setImageResource(android.R.drawable.checkbox_on_background);
		mark.setVisibility(View.GONE);
		// Mark and name stay GONE here; each adapter sets their visibility on every bind.
		cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		name = new TextView(context);
		name.setSingleLine(true);
		name.setTextColor(Color.WHITE);
		// Half-transparent black behind the name keeps it readable on any picture.
		name.setBackgroundColor(0x80000000);
		name.setVisibility(View.GONE);
		cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		cell.setTag(this);
	}

	/**
	 * Shows the thumbnail of path: at once from the app's bitmap cache, else an empty cell until
	 * a ThumbnailTask has decoded it. The image's tag holds the path it shows now.
	 */
	final void showThumbnail(String path, boolean zipped) {
		// Set before the lookup and the task, so an older task for the cell's previous path finds
		// a different tag and drops its result.
		image.setTag(path);
		Bitmap bitmap = (Bitmap)app.bitmapCache.get(path);
		// A null bitmap clears a recycled cell, so it shows no earlier picture while the new one
		// loads.
		image.setImageBitmap(bitmap);
		if(bitmap == null)
			new ThumbnailTask(app, path, zipped, size, image).execute();
	}
}
