/*
 * Receives a loaded image with its URL, or null when the load failed.
 */
package com.jaltelio.QDReader.storage;

import android.graphics.drawable.Drawable;

public interface ImageCallback
{

    public abstract void imageLoaded(Drawable drawable, String url);
}
