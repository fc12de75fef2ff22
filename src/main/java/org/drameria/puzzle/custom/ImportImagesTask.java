/*
 * Copies the user's selected images into the app's custom pictures. onPreExecute sets up and shows
 * the owning activity's progress dialog, doInBackground runs importImages, onProgressUpdate moves
 * the bar and onPostExecute dismisses the dialog. The task reads the activity's app, itemWidth,
 * itemHeight and progressDialog, so these must be set before execute. One writable database handle
 * serves the whole run and is closed at its end.
 */
package org.drameria.puzzle.custom;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.aa.puzzle.cars.R;
import org.drameria.database.DatabaseHelper;
import org.drameria.puzzle.PuzzleUtils;

/**
 * Imports every path in getSelectedPuzzles(). Each image is decoded downsampled, cropped to the
 * item size and rotated per its EXIF data. It is then saved as JPEG in the pictures folder and
 * recorded in the database with its original path.
 */
final class ImportImagesTask extends AsyncTask {
	/**
	 * The owning activity. Every UI and size value is read through it, and the callbacks do
	 * nothing once it is finishing.
	 */
	final ActCusImagesFolder folder;

	ImportImagesTask(ActCusImagesFolder folder) {
	    this.folder = folder;
	}

	private Void importImages() {
		Iterator iterator = folder.app.getSelectedPuzzles().iterator();
		Date now = Calendar.getInstance().getTime();
		// Sets the counter digit width: at least two digits, more when the selection size needs
		// them. E.g. 150 images give "000", so file 7 is numbered "007". All files share one
		// timestamp and differ only by this number.
		String zeros = "00";
		while (zeros.length() < String.valueOf(folder.app.getSelectedPuzzles().size()).length())
			zeros += "0";
		DecimalFormat df = new DecimalFormat(zeros);
		int fileCounter = 0;
		// Opened before the loop and closed only after it, so every insert of the run goes through
		// this one handle.
		SQLiteDatabase db = (new DatabaseHelper(folder, folder.app.getCustomDataPath())).getWritableDatabase();
		while (iterator.hasNext()) {
			// Incremented before the try, so a file that throws still uses up its number and the
			// next file gets the following one.
			fileCounter++;
			try {
				// get original image and rotation to handle
				String selectedPuzzle = (String) iterator.next();
				// Any value but 0 or 180 swaps the axes in the size maths below, and any value
				// above 0 is applied with a Matrix.
				int rotation = PuzzleUtils.readExifRotation(selectedPuzzle);
				// create scaled bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the header into outWidth and outHeight, without
				// allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(selectedPuzzle, options);
				// Files that cannot be decoded are skipped but still count toward progress.
				if (options.outHeight <= 0 || options.outWidth <= 0) {
					publishProgress(new Integer[]{fileCounter});
					continue;
				}
				// The sample size is the mean of the height and width ratios to the target, using
				// integer division. E.g. 3000x4000 into 1080x720 gives (3000/1080 + 4000/720)/2 =
				// (2+5)/2 = 3.
				if (rotation == 0 || rotation == 180)
					options.inSampleSize = 
							(options.outHeight / folder.itemHeight + options.outWidth / folder.itemWidth) / 2;
				else
					options.inSampleSize = 
							(options.outWidth / folder.itemHeight + options.outHeight / folder.itemWidth) / 2;
				// Images smaller than the target give 0, which is raised to 1, meaning no
				// downsampling.
				if (options.inSampleSize <= 0) options.inSampleSize = 1;
				// The decoder rounds inSampleSize down to a power of two, so the 3 of the example
				// decodes at half size, 2000 wide by 1500 high. That is still larger than the
				// target, so it is cropped next.
				options.inJustDecodeBounds = false;
				options.inInputShareable = true;
				options.inPurgeable = true;
				// RGB_565 uses half the memory of ARGB_8888 and has no alpha, which JPEG output
				// would drop anyway.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bm = BitmapFactory.decodeFile(selectedPuzzle, options);
				// When the decoded size differs, extractThumbnail centre-crops to the target and
				// recycles the input bitmap.
				if (rotation == 0 || rotation == 180) {
					// Both branches bring the bitmap to the target size before rotation, so a
					// later quarter turn yields itemWidth by itemHeight.
					if (bm.getWidth() != folder.itemWidth || bm.getHeight() != folder.itemHeight)
						bm = ThumbnailUtils.extractThumbnail(bm, folder.itemWidth, folder.itemHeight, 
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
				else { // height and width swapped, the rotation is applied afterwards
					// E.g. a 90-degree image stored 4000 wide by 3000 high, with a 720-wide and
					// 1080-high item, is cropped to 1080 wide by 720 high, and the rotation then
					// turns it into 720 by 1080.
					if (bm.getWidth() != folder.itemHeight || bm.getHeight() != folder.itemWidth)
						bm = ThumbnailUtils.extractThumbnail(bm, folder.itemHeight, folder.itemWidth, 
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
				// set rotation in the new bitmap
				if (rotation > 0) {
					Matrix matrix = new Matrix();
			        matrix.setRotate(rotation);
			        // Rotate into a new bitmap and free the unrotated one.
			        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 
			        		0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			        bm.recycle();
			        bm = rotatedBitmap;
				}
				// save image
				String fileName = PuzzleUtils.customFileName(now, df.format(fileCounter));
				File targetFile = new File(folder.app.getPicsPath() + File.separator + fileName);
				if (!targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(targetFile);
				// Quality is 80 on a 0 to 100 scale. The boolean result decides below whether the
				// file is recorded.
				boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 80, fos); 
				// Only a successful JPEG write adds the path to the in-memory list, without
				// duplicates, and inserts a database row. The row stores the source path, which
				// the folder task uses to hide that image later.
				if (success) { // save to app picture folder and data table in database
					fos.flush();
					fos.close();
					if (!folder.app.getPicPaths().contains(targetFile.getPath()))
						folder.app.getPicPaths().add(targetFile.getPath());
					FileInfo fileInfo = new FileInfo();
					fileInfo.name = fileName;
					fileInfo.date = now;
					fileInfo.path = selectedPuzzle; // original image
					DatabaseHelper.insertFileInfo(fileInfo, db);
				}
				// The crop and rotation steps may already have recycled earlier bitmaps. This
				// frees the last one unless it is already recycled.
				if (!bm.isRecycled())
					bm.recycle();
				// Progress is the 1-based position of the file just handled.
				publishProgress(new Integer[]{fileCounter});
			} catch (Exception e) {
				// A failure in one file is logged and the loop moves on. No progress is published
				// for that file, and the next handled file's count catches the bar up.
				e.printStackTrace();
			}
		}
		db.close();
		// Reports the full selection size whenever the counter differs from it, so the dialog ends
		// at its maximum.
		if (fileCounter != folder.app.getSelectedPuzzles().size())
			publishProgress(new Integer[]{folder.app.getSelectedPuzzles().size()});
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return importImages();
	}
	
	@Override
	protected void onPreExecute() {
		folder.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		folder.progressDialog.setTitle(R.string.app_name);
		folder.progressDialog.setMessage(folder.getString(R.string.CUSTOM_SRC_IMAGES_FOLDER_IMPORTING));
		folder.progressDialog.setIcon(R.drawable.ic_launcher);
		folder.progressDialog.setProgress(0);
		// The maximum is the selection size, matching the 1-based counter that the background loop
		// publishes.
		folder.progressDialog.setMax(folder.app.getSelectedPuzzles().size());
		folder.progressDialog.setIndeterminate(false);
		// Not cancellable: the dialog stays until onPostExecute dismisses it.
		folder.progressDialog.setCancelable(false);
		folder.progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		// publishProgress is always given an Integer array, and that array arrives here as the
		// varargs array itself, so this cast holds.
		Integer[] value = (Integer[]) values;
		// Updates that arrive after the activity starts finishing are dropped.
		if (folder == null || folder.isFinishing()) return;
		folder.progressDialog.setProgress(value[0]);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// When the activity is finishing, the dialog is left alone.
		if (folder == null || folder.isFinishing()) return;
		// Dismissing the dialog runs the FolderDismissListener set in onCreate.
		folder.progressDialog.dismiss();
	}
}
