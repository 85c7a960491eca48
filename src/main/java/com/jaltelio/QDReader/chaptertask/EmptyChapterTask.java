/*
 * Shows a long zhangjieneirongweikong toast and then retries the chapter through ChapterTaskRunner
 * rather than ChapterDownloader.
 */
package com.jaltelio.QDReader.chaptertask;

import android.widget.Toast;

import com.jaltelio.QDReader.model.ChapterItem;
import com.jaltelio.QDReaderMM.R;

final class EmptyChapterTask
        implements Runnable
{

    private final ChapterItem chapter;
    final ChapterTaskRunner runner;

    EmptyChapterTask(ChapterTaskRunner chaptertaskrunner, ChapterItem chapteritem)
    {
        runner = chaptertaskrunner;
        chapter = chapteritem;
    }

    @Override
    public final void run()
    {
        // The resource id goes straight to Toast.makeText, which resolves it with the runner's
        // context.
        Toast.makeText(runner.context, R.string.zhangjieneirongweikong, Toast.LENGTH_LONG).show();
        ChapterTaskRunner.retryChapter(runner, chapter);
    }
}
