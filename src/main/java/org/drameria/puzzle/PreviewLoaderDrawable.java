/*
 * A bitmap drawable that weakly remembers the ThumbnailLoader producing its image. Code holding
 * the drawable can reach the loader without keeping it alive. getTaskRef returns null once the
 * loader is collected.
 */
package org.drameria.puzzle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

final class PreviewLoaderDrawable extends BitmapDrawable
{

    public PreviewLoaderDrawable(Resources resources, Bitmap bitmap, ThumbnailLoader loader)
    {
        super(resources, bitmap);
        loaderRef = new WeakReference(loader);
    }

    public final ThumbnailLoader getTaskRef()
    {
        return (ThumbnailLoader)loaderRef.get();
    }

    private final WeakReference loaderRef;
}
