/*
 * Loads a downloaded chapter's text from its file as UTF-8. When the file is missing or empty, it
 * posts EmptyChapterTask to the main looper and returns null. retryChapter hands a fetch of the
 * chapter to a fresh ChapterDownloader.
 */
package com.jaltelio.QDReader.chaptertask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltelio.QDReader.model.ChapterItem;
import com.jaltelio.QDReader.ui.BaseApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a downloaded chapter; a missing or empty file is fetched again.
 */
public final class ChapterTaskRunner
{

    final Context context;
    private final Handler handler;

    public ChapterTaskRunner(Context context)
    {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public final String readChapter(ChapterItem chapter)
    {
        BaseApplication application = BaseApplication.getInstance();
        File file = new File(application.getFileCache().getBookDir(chapter.bookId, application.siteTypeId)
                + chapter.chapterId + ".txt");
        if (!file.exists() || file.length() == 0)
        {
            handler.post(new EmptyChapterTask(this, chapter));
            return null;
        }
        // Sized to the file's length; readFully then fills it exactly or throws EOFException, an
        // IOException, so a file that shrinks meanwhile yields null.
        byte data[] = new byte[(int) file.length()];
        FileInputStream fileinputstream = null;
        try
        {
            fileinputstream = new FileInputStream(file);
            new DataInputStream(fileinputstream).readFully(data);
            return new String(data, "UTF-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Read errors return null without posting any task, so nothing is fetched again for
            // them.
            return null;
        }
        finally
        {
            if (fileinputstream != null)
            {
                try
                {
                    fileinputstream.close();
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
        }
    }

    static void retryChapter(ChapterTaskRunner runner, ChapterItem chapter)
    {
        // A new downloader on every call, so its retry count starts at 0 and never carries over
        // from earlier calls.
        ChapterDownloader.retryChapter(new ChapterDownloader(runner.context), chapter);
    }
}
