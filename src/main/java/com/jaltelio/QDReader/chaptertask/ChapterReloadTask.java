/*
 * Instead of a toast and a retry, passes the zhangjie_wenjian_shunhuai_chongxin string and the
 * chapter to ChapterDownloader.showRetryDialog.
 */
package com.jaltelio.QDReader.chaptertask;

import com.jaltelio.QDReader.model.ChapterItem;
import com.jaltelio.QDReaderMM.R;

final class ChapterReloadTask
        implements Runnable
{

    private final ChapterItem chapter;
    final ChapterDownloader downloader;

    ChapterReloadTask(ChapterDownloader chapterdownloader, ChapterItem chapteritem)
    {
        downloader = chapterdownloader;
        chapter = chapteritem;
    }

    @Override
    public final void run()
    {
        // No retry call is made here; any retry depends on what showRetryDialog does with the
        // chapter.
        ChapterDownloader.showRetryDialog(downloader,
                ChapterDownloader.getString(downloader, R.string.zhangjie_wenjian_shunhuai_chongxin), chapter);
    }
}
