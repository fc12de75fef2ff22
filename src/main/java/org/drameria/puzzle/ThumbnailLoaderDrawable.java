/*
 * A bitmap drawable that weakly records the BitmapLoadTask producing its image. getTaskRef returns
 * null once that task has been collected. It works like PreviewLoaderDrawable but for
 * BitmapLoadTask.
 */
package org.drameria.puzzle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

final class ThumbnailLoaderDrawable extends BitmapDrawable
{

    public ThumbnailLoaderDrawable(Resources resources, Bitmap bitmap, BitmapLoadTask task)
    {
        super(resources, bitmap);
        bitmapLoadTaskReference = new WeakReference(task);
    }

    public final BitmapLoadTask getTaskRef()
    {
        return (BitmapLoadTask)bitmapLoadTaskReference.get();
    }

    private final WeakReference bitmapLoadTaskReference;
}
