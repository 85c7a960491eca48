/*
 * Passes each message's drawable and the stored URL to the callback; the message's what is not
 * read.
 */
package com.jaltelio.QDReader.storage;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

/**
 * Made in getDrawable on the calling thread, so the callback runs there; the message's obj is the
 * drawable, or null when none could be loaded.
 */
final class ImageLoadTask extends Handler
{

    private final ImageCallback callback;
    private final String url;

    /**
     * The implicit Handler constructor takes the current thread's looper, so this must be created
     * on a thread that has one.
     */
    ImageLoadTask(ImageCallback imagecallback, String url)
    {
        callback = imagecallback;
        this.url = url;
    }

    @Override
    public final void handleMessage(Message message)
    {
        callback.imageLoaded((Drawable) message.obj, url);
    }
}
