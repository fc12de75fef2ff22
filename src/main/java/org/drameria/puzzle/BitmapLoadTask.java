/*
 * Loads a puzzle's icon off the UI thread and shows it in a list row. doInBackground takes a
 * PuzzleInfo and reuses the app-wide bitmap cache keyed by its code; on a miss it decodes the
 * puzzle's ".cyp" file from the storage directory, scales the first row's icon to a third of the
 * screen width, and caches a rounded-corner copy. onPostExecute shows the cached copy only if the
 * activity is alive, the task was not cancelled and the view is still tied to this task, then sets
 * the view's opacity from the install status.
 */
package org.drameria.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

final class BitmapLoadTask extends AsyncTask {
    public BitmapLoadTask(MorePuzzlesActivity morepuzzlesactivity, int i, ImageView imageview)
    {
        super();
        activity = morepuzzlesactivity;
        position = i;
        // A weak reference, so a pending task does not keep the row's view from being garbage
        // collected.
        imageViewRef = new WeakReference(imageview);
    }

    protected final Object doInBackground(Object... params)
    {
        Bitmap bitmap;
        // Stored in a field because onPostExecute needs the same item's code and install status.
        item = (PuzzleInfo)params[0];
        if(activity.myApp.bitmapCache.get(item.code) != null)
        {
            bitmap = (Bitmap)activity.myApp.bitmapCache.get(item.code);
        } else
        {
            Log.d(MorePuzzlesActivity.TAG, (new StringBuilder()).append(position).append("---").append(item.code).toString());
            File file1 = new File((new StringBuilder()).append(activity.myApp.getStorageDirPath()).append(item.code).append(".cyp").toString());
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(file1.toString(), options);
            if(bitmap != null)
            {
                // Only position 0 is rescaled; e.g. with a 1080-pixel-wide screen and a 480-wide
                // file, f = 360/480 = 0.75, giving a 360-wide icon. outWidth equals the decoded
                // width because no sample size is set.
                if(position == 0 && bitmap.getWidth() != activity.myApp.displayMetrics.widthPixels / 3)
                {
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    float f = (float)(activity.myApp.displayMetrics.widthPixels / 3) / (float)options.outWidth;
                    matrix.postScale(f, f);
                    int k = options.outWidth;
                    int l = options.outHeight;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, k, l, matrix, true);
                }
                // The check keeps an entry another task cached meanwhile. The cache gets the
                // rounded copy; onPostExecute displays that copy, not the returned bitmap.
                if(activity.myApp.bitmapCache.get(item.code) == null)
                    activity.myApp.bitmapCache.put(item.code, activity.myApp.roundBitmapCorners(bitmap));
            }
        }
        return bitmap;
    }

    protected final void onPostExecute(Object result)
    {
        Bitmap bitmap = (Bitmap)result;
        if(activity == null || activity.isFinishing())
            return;
        // A cancelled result is recycled and never shown.
        if(isCancelled())
        {
            if(bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
        }
        if(imageViewRef != null && bitmap != null)
        {
            ImageView imageview = (ImageView)imageViewRef.get();
            // Rows reuse views, so the identity check lets only the task that getIconTask still
            // returns set the image.
            if(this == MorePuzzlesActivity.getIconTask(imageview) && imageview != null && activity.myApp.bitmapCache.get(item.code) != null)
            {
                imageview.setImageBitmap((Bitmap)activity.myApp.bitmapCache.get(item.code));
                // Full opacity for puzzles not installed or with an old version; alpha 100 (about
                // 40%) otherwise.
                if(item.installStatus.equalsIgnoreCase("notinstall") || item.installStatus.equalsIgnoreCase("oldversion"))
                    imageview.setAlpha(255);
                else
                    imageview.setAlpha(100);
            }
        }
    }

    final MorePuzzlesActivity activity;
    private PuzzleInfo item;
    int position;
    private final WeakReference imageViewRef;
}
