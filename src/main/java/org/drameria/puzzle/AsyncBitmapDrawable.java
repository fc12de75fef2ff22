/*
 * Bitmap drawable that keeps a weak reference to the icon-loading task that will fill it, so a
 * view can be matched to its pending load.
 */
package org.drameria.puzzle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

final class AsyncBitmapDrawable extends BitmapDrawable {
    private final WeakReference taskRef; 
    
    public AsyncBitmapDrawable(Resources res, Bitmap bitmap,PackageIconLoadTask t)
    {
      super(res, bitmap); 
      taskRef = new WeakReference(t);
    }
    
    /**
     * Returns null once the task has been garbage collected.
     */
    public final PackageIconLoadTask getTask()
    {
      return (PackageIconLoadTask)taskRef.get();
    }
}
