/*
 * Runs one decode for each cell bind that missed the cache. doInBackground checks the cache and
 * the image's tag, reads the picture's bounds, picks a sample size from them, then decodes the
 * smaller bitmap and caches it. onPostExecute shows the bitmap if the view still holds the same
 * path. Each task opens at most one zip, shares it between its two passes and closes it before
 * returning.
 */
package org.drameria.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipFile;

import org.drameria.puzzle.MyApp;

/**
 * Decodes one grid thumbnail off the UI thread, sampled down to about the cell size, and keeps it
 * in the app's bitmap cache under its path. A zipped path is "<code>/<zip entry name>" in that
 * package's zip; any other is a file path.
 */
final class ThumbnailTask extends AsyncTask {

	final MyApp app;
	final String path;
	final boolean zipped;
	final int size;
	// Held weakly so a pending task does not keep a scrolled-away view alive.
	private final WeakReference imageViewRef;
	/**
	 * Opened by the first openStream and reused by the second, so one zip opening serves both
	 * passes.
	 */
	private ZipFile zipFile;

	ThumbnailTask(MyApp app, String path, boolean zipped, int size, ImageView imageView) {
		this.app = app;
		this.path = path;
		this.zipped = zipped;
		this.size = size;
		imageViewRef = new WeakReference(imageView);
	}

	private InputStream openStream() throws IOException {
		if(!zipped)
			return new FileInputStream(path);
		// Splits at the first separator: "abc/p1.jpg" reads entry "p1.jpg" of the zip opened for
		// code "abc".
		int slash = path.indexOf(File.separator);
		if(zipFile == null)
			zipFile = app.openZipFile(path.substring(0, slash));
		return zipFile.getInputStream(zipFile.getEntry(path.substring(slash + 1)));
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		InputStream stream = new BufferedInputStream(openStream());
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		return bitmap;
	}

	@Override
	protected final Object doInBackground(Object... unused) {
		// An earlier task for the same path may have cached it meanwhile, and a view recycled
		// for another cell no longer needs it.
		Bitmap bitmap = (Bitmap)app.bitmapCache.get(path);
		ImageView imageView = (ImageView)imageViewRef.get();
		if(bitmap != null || imageView == null || !path.equals(imageView.getTag()))
			return bitmap;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only reads the size.
			options.inJustDecodeBounds = true;
			decode(options);
			// Average of the two axis ratios, as the import does. A 960x1280 picture in a
			// 240 px cell gives (4 + 5) / 2 = 4; a picture smaller than the cell gives 0,
			// raised to 1.
			options.inSampleSize = (options.outWidth / size + options.outHeight / size) / 2;
			// The decoder rounds the sample size down to a power of two, so a computed 3 samples
			// by 2.
			if(options.inSampleSize <= 0)
				options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			// RGB_565 takes two bytes a pixel and drops alpha, half the memory of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = decode(options);
			if(bitmap != null)
				app.bitmapCache.put(path, bitmap);
		}
		catch(Exception e) {
			// On any failure bitmap stays null, nothing is cached and the cell stays empty.
			e.printStackTrace();
		}
		finally {
			try {
				if(zipFile != null)
					zipFile.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	protected final void onPostExecute(Object result) {
		ImageView imageView = (ImageView)imageViewRef.get();
		// Set only if the view still shows this path.
		if(result != null && imageView != null && path.equals(imageView.getTag()))
			imageView.setImageBitmap((Bitmap)result);
	}
}
