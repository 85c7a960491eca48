/*
 * Fetches a chapter's text over HTTP into a .txt file in its book's folder, and turns each kind of
 * failure into a different task posted to the main looper. download runs synchronously on the
 * calling thread. retryChapter and the dialog's retry button start it again on a new thread, and
 * retryCount caps how many of those retries run back to back.
 */
package com.jaltelio.QDReader.chaptertask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.jaltelio.QDReader.model.ChapterItem;
import com.jaltelio.QDReader.ui.BaseApplication;
import com.jaltelio.QDReader.update.HttpClientFactory;
import com.jaltelio.QDReaderMM.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads a chapter into its file. download blocks, so it is run off the main thread; each fault
 * posts one of the chapter tasks to the main thread.
 */
public final class ChapterDownloader
{

    final Context context;
    private final Handler handler;
    /**
     * Consecutive retries of this instance; a complete download sets it to 0, and retryChapter
     * resets it once it passes 2.
     */
    private int retryCount;

    public ChapterDownloader(Context context)
    {
        this.context = context;
        // Bound to the main looper, so the posted tasks run on the main thread whichever thread
        // download runs on.
        handler = new Handler(Looper.getMainLooper());
    }

    public final void download(ChapterItem chapter)
    {
        BaseApplication application = BaseApplication.getInstance();
        File bookDir = new File(application.getFileCache().getBookDir(chapter.bookId, application.siteTypeId));
        if (!bookDir.isDirectory() && !bookDir.mkdirs())
        {
            // something else sits at the book's path: remove it and download again
            for (File file = bookDir; file != null; file = file.getParentFile())
            {
                // Walks up from the book folder and deletes the nearest path that is a plain file,
                // since a file anywhere on the way makes mkdirs fail; only that one file is
                // removed.
                if (file.isFile())
                {
                    file.delete();
                    break;
                }
            }
            handler.post(new BookDownloadTask(this, chapter));
            return;
        }
        // false: no gzip header is sent, since the body is copied to the file as it arrives, with
        // no decoding.
        HttpGet httpget = HttpClientFactory.newHttpGet(chapter.url, context, false);
        HttpResponse httpresponse;
        try
        {
            httpresponse = HttpClientFactory.createClient(context).execute(httpget);
        }
        catch (IOException e)
        {
            httpresponse = null;
        }
        if (httpresponse == null || httpresponse.getStatusLine().getStatusCode() != 200)
        {
            // no answer, or not 200: download the chapter again
            httpget.abort();
            handler.post(new ChapterRedownloadTask(this, chapter));
            return;
        }
        File chapterFile = new File(bookDir, chapter.chapterId + ".txt");
        FileOutputStream fileoutputstream;
        try
        {
            fileoutputstream = new FileOutputStream(chapterFile);
        }
        catch (FileNotFoundException e)
        {
            // the chapter file can't be opened for writing
            httpget.abort();
            handler.post(new BookRedownloadTask(this, chapter));
            return;
        }
        try
        {
            InputStream inputstream = httpresponse.getEntity().getContent();
            byte buffer[] = new byte[8192];
            int read;
            while ((read = inputstream.read(buffer)) > 0)
            {
                fileoutputstream.write(buffer, 0, read);
            }
            fileoutputstream.close();
            // Only a complete copy clears the retry count, so a failure after a success starts a
            // fresh run of retries.
            retryCount = 0;
        }
        catch (IOException e)
        {
            // the answer broke off before its end: drop the partial file and ask the user
            try
            {
                fileoutputstream.close();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            // Closed before deleting; a partial file left behind would be non-empty, and
            // ChapterTaskRunner would read it as a whole chapter.
            chapterFile.delete();
            httpget.abort();
            handler.post(new ChapterReloadTask(this, chapter));
        }
    }

    static String getString(ChapterDownloader downloader, int id)
    {
        return downloader.context.getString(id);
    }

    /**
     * Gives up after two retries in a row; a chapter that downloads clears the count.
     */
    static void retryChapter(final ChapterDownloader downloader, final ChapterItem chapter)
    {
        // Example: the first two calls raise the count to 1 and 2 and each start a download
        // thread; the third raises it to 3, resets it to 0 and starts nothing, so one failing
        // chapter is requested three times in all.
        downloader.retryCount++;
        if (downloader.retryCount > 2)
        {
            downloader.retryCount = 0;
            return;
        }
        // A new thread, because download blocks on the network and the dialog's button calls this
        // on the main thread.
        new Thread(new Runnable() {

            public void run()
            {
                downloader.download(chapter);
            }
        }).start();
    }

    static void showRetryDialog(final ChapterDownloader downloader, String message, final ChapterItem chapter)
    {
        // The cancel button has no listener, so it only closes the dialog and leaves retryCount as
        // it is.
        new AlertDialog.Builder(downloader.context).setMessage(message)
                .setPositiveButton(R.string.chongxin_xiazai, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialoginterface, int i)
                    {
                        retryChapter(downloader, chapter);
                    }
                }).setNegativeButton(R.string.quxiao, null).show();
    }
}
