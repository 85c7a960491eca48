/*
 * Shows a long toast with the shuji_wenjian_shunhuai_xiazai string, then hands the chapter to
 * ChapterDownloader.retryChapter, both through the downloader captured at construction.
 */
package com.jaltelio.QDReader.chaptertask;

import android.widget.Toast;

import com.jaltelio.QDReader.model.ChapterItem;
import com.jaltelio.QDReaderMM.R;

final class BookDownloadTask
        implements Runnable
{

    private final ChapterItem chapter;
    final ChapterDownloader downloader;

    BookDownloadTask(ChapterDownloader chapterdownloader, ChapterItem chapteritem)
    {
        downloader = chapterdownloader;
        chapter = chapteritem;
    }

    @Override
    public final void run()
    {
        // Toast.makeText needs a thread with a Looper, so this task must run on one, such as the
        // main thread.
        Toast.makeText(downloader.context,
                ChapterDownloader.getString(downloader, R.string.shuji_wenjian_shunhuai_xiazai), Toast.LENGTH_LONG).show();
        ChapterDownloader.retryChapter(downloader, chapter);
    }
}
