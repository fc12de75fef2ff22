/*
 * Loads one package icon in the background. It takes the bitmap from the app's memory cache, or
 * decodes the package's .cyp file from storage, rescales it when needed and caches a
 * rounded-corner copy. On the UI thread it draws the cached icon only if the target ImageView
 * still points back to this task through NewGameActivity.getIconTask. It dims packages that are
 * neither installed nor outdated, and it frames the last-played package with a padded background.
 */
package org.drameria.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.aa.puzzle.cars.R;

final class PackageIconLoadTask extends AsyncTask
{   
     /**
      * Grid position of the cell; only position 2, the first package cell, triggers scaling.
      */
     int position;
     final NewGameActivity activity; 
     /**
      * Set from the first execute argument in doInBackground and read again in onPostExecute.
      */
     private PuzzleInfo item;
     private final WeakReference viewRef;

     public PackageIconLoadTask(NewGameActivity activity, int position, ImageView image)
     {
         this.activity = activity;
         this.position = position; 
         
         // Use a WeakReference to ensure the ImageView can be garbage collected
         viewRef = new WeakReference(image);
     } 

    @Override
    protected final Object doInBackground(Object... params)
    {

        item = (PuzzleInfo)params[0];
        Bitmap resultBitmap = null;   
         
      //get cache bitmap data
      if (activity.app.bitmapCache.get(item.code) != null)
      { 
          resultBitmap = (Bitmap)activity.app.bitmapCache.get(item.code);
      }
      else
      {
              String filePath = activity.app.getStorageDirPath()+item.code+".cyp";

              File itemFile = new File(filePath);   
              // RGB_565 uses two bytes per pixel instead of four, giving up alpha and colour depth
              // to save memory.
              final BitmapFactory.Options options = new BitmapFactory.Options();   
              options.inJustDecodeBounds = false; 
              options.inInputShareable = true;
              options.inPurgeable = true;
              options.inPreferredConfig = Bitmap.Config.RGB_565;

              resultBitmap = BitmapFactory.decodeFile(itemFile.toString(),options);     
              //zoom bitmap
              if (resultBitmap != null)
              {
                  // Cell 2 scales icons to a third of the screen width: a 720 px screen gives 240
                  // px, so a 480 px wide icon gets factor 0.5.
                  if (this.position == 2 
                      && resultBitmap.getWidth() != (activity.app.displayMetrics.widthPixels / 3))
                  {   
                      Matrix matrix = new Matrix();     
                      // The integer division runs first, so a 721 px screen gives 240, not 240.33.
                      float scaleFactor = (float)(activity.app.displayMetrics.widthPixels / 3)
                                                      / (float)options.outWidth ;     
                      matrix.postScale(scaleFactor, scaleFactor); 

                      resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0,
                                      options.outWidth, options.outHeight, matrix,
                                      true); 
                  }  
                  
                  // The cache receives the rounded copy while the unrounded bitmap is returned,
                  // and onPostExecute draws from the cache, so rounded corners are what appear.
                  if (activity.app.bitmapCache.get(item.code) == null)
                  {
                      //cache in memory
                      activity.app.bitmapCache.put(item.code, activity.app.roundBitmapCorners(resultBitmap));
                  }
              } 
      }   
        
        return resultBitmap;
    }

    @Override
    protected final void onPostExecute(Object result)
    {   
        Bitmap resultBitmap = (Bitmap)result;
        if (activity != null && !activity.isFinishing())
        {
            //check if this task was cancelled
            if (isCancelled())
            {    
                // A cancelled task frees its result unless already recycled and leaves the view
                // untouched.
                if (result != null && !((Bitmap)result).isRecycled())
                {
                    ((Bitmap)result).recycle();
                }
                resultBitmap = null;
            }
             
            if (viewRef != null && resultBitmap != null)
            {
                final ImageView imageView = (ImageView)viewRef.get();
                // A recycled ImageView may now belong to a newer task, in which case this stale
                // result is dropped.
                final PackageIconLoadTask bitmapWorkerTask =
                        NewGameActivity.getIconTask(imageView);
                // Change bitmap only if this process is still associated with it
    
                if (this == bitmapWorkerTask && imageView != null)
                { 
                    if (activity.app.bitmapCache.get(item.code) != null)
                    {
                        imageView.setImageBitmap((Bitmap)activity.app.bitmapCache.get(item.code));  
        
                        if (item.installStatus.equalsIgnoreCase("installed")
                               || item.installStatus.equalsIgnoreCase("oldversion"))
                        {
                           //installed
                           imageView.setAlpha(255);
                        } 
                        else
                        {
                           // Alpha 100 of 255 dims packages that are neither installed nor
                           // outdated, such as scheduled or downloading ones.
                           imageView.setAlpha(100);
                        } 

                        if (item.code.equalsIgnoreCase(
                                AppProperties.properties.getProperty("lastplay.package.code", "")))
                        { 

                            imageView.setBackgroundResource(R.drawable.bg_newgame_package);
                            // Five density-independent pixels: density 2.0 gives 10 px, and a
                            // density below 0.2 truncates to 0 and falls back to 5 px.
                            int padding = (int)(activity.app.displayMetrics.density * 5);
                            if (padding == 0)
                            {
                               padding = 5;
                            }

                            imageView.setPadding(padding, padding, padding, padding);
                        }
                        else
                        {
                            // Padding is cleared so a recycled view does not keep the last-played
                            // frame spacing.
                            imageView.setPadding(0, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }
}
