/*
 * Keeps decoded bitmaps in one process-wide map keyed by URL, with every access synchronized on
 * the class.
 */
package com.jaltelio.QDReader.cache;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Holds the loaded images in memory by URL.
 */
public final class BitmapCache
{

    private static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static synchronized Bitmap get(String url)
    {
        // Null for a URL never stored, or stored before the last clear.
        return bitmaps.get(url);
    }

    public static synchronized void put(String url, Bitmap bitmap)
    {
        bitmaps.put(url, bitmap);
    }

    public static synchronized void clear()
    {
        bitmaps.clear();
    }
}
