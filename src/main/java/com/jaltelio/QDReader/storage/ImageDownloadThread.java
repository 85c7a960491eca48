/*
 * Downloads one image off the caller's thread, caches it, and hands the result to an ImageLoadTask
 * as a message.
 */
package com.jaltelio.QDReader.storage;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jaltelio.QDReader.cache.BitmapCache;

final class ImageDownloadThread extends Thread
{

    private final String url;
    private final ImageLoadTask task;
    final ImageLoader loader;

    ImageDownloadThread(ImageLoader imageloader, String url, ImageLoadTask imageloadtask)
    {
        loader = imageloader;
        this.url = url;
        task = imageloadtask;
    }

    @Override
    public final void run()
    {
        Bitmap bitmap = loader.downloadBitmap(url);
        BitmapDrawable drawable = null;
        if (bitmap != null)
        {
            // Only a non-null bitmap is cached, so a failed URL is not remembered and later
            // lookups miss.
            BitmapCache.put(url, bitmap);
            drawable = new BitmapDrawable(bitmap);
        }
        task.sendMessage(task.obtainMessage(0, drawable));
    }
}
