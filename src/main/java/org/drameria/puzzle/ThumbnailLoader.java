/*
 * Loads one preview picture off the UI thread and shows it in an ImageView. In custom mode
 * position picks a file from the app's picture paths; otherwise it picks an entry in the package
 * zip. The picture is decoded as RGB_565 and scaled down to the screen width when wider. The
 * bitmap is set only if the activity is not finishing, the task was not cancelled, and
 * ActPreview.findLoadTask still returns this task for the view. That check lets a view bound to a
 * newer loader keep that loader's picture.
 */
package org.drameria.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ThumbnailLoader extends AsyncTask
{

    /**
     * The activity is held strongly and the image view weakly.
     */
    public ThumbnailLoader(ActPreview actpreview, int i, ImageView imageview)
    {
        super();
        preview = actpreview;
        position = i;
        WeakReference weakreference = new WeakReference(imageview);
        imageViewRef = weakreference;
    }

    private Bitmap decodeBitmap()
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
        options.inPurgeable = true;
        // RGB_565 stores 2 bytes per pixel and drops alpha, halving memory compared with
        // ARGB_8888.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        options.inPreferredConfig = config;
        if(preview.isCustom)
        {
            try
            {
                bitmap = BitmapFactory.decodeFile((String)preview.app.getPicPaths().get(position), options);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                // A failed custom decode returns null at once and skips scaling. A failed zip read
                // also ends with null, because scaling is skipped when bitmap is null.
                return bitmap;
            }
        } else
        {
            try
            {
                ZipFile zipfile = preview.app.openPackageZip();
                ZipEntry zipentry = (ZipEntry)preview.app.getZipEntries().get(position);
                BufferedInputStream bufferedinputstream = new BufferedInputStream(zipfile.getInputStream(zipentry));
                bitmap = BitmapFactory.decodeStream(bufferedinputstream, null, options);
                bufferedinputstream.close();
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
        // Scale down to the screen width
        try
        {
            if(bitmap != null && bitmap.getWidth() > preview.app.displayMetrics.widthPixels)
            {
                Matrix matrix = new Matrix();
                // The factor keeps the aspect ratio. For example, a 1600 px wide picture on an 800
                // px screen gives 0.5 and halves both sides; narrower pictures stay as decoded.
                float f = ((float)preview.app.displayMetrics.widthPixels) / (float)bitmap.getWidth();
                matrix.postScale(f, f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        return decodeBitmap();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Bitmap bitmap = (Bitmap)result;
        if(preview == null || preview.isFinishing())
            return;
        Bitmap bitmap1 = bitmap;
        // A cancelled task recycles its bitmap so the memory is freed and nothing is shown.
        if(isCancelled())
        {
            if(bitmap != null)
                if(!bitmap.isRecycled())
                    bitmap.recycle();
            bitmap1 = null;
        }
        if(imageViewRef != null && bitmap1 != null)
        {
            ImageView imageview = (ImageView)imageViewRef.get();
            // Only the task the view is still tied to may set its image.
            if(this == ActPreview.findLoadTask(imageview) && imageview != null)
                imageview.setImageBitmap(bitmap1);
        }
    }

    final ActPreview preview;
    private final WeakReference imageViewRef;
    int position;
}
