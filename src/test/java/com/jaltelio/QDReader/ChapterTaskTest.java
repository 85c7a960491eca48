/*
 * Drives ChapterDownloader and ChapterTaskRunner against the local server and checks each failure
 * path: the posted task's toast or dialog, and a chapter file that ends up holding TEXT. Each test
 * sets up what the server returns before it runs the main looper, since the posted tasks start the
 * next download.
 */
package com.jaltelio.QDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.jaltelio.QDReader.chaptertask.ChapterDownloader;
import com.jaltelio.QDReader.chaptertask.ChapterTaskRunner;
import com.jaltelio.QDReader.model.ChapterItem;
import com.jaltelio.QDReaderMM.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChapterTaskTest extends AppTestCase {
	private static final String TEXT = "第一章 风起";
	private final ChapterItem chapter = new ChapterItem();
	private File chapterFile;
	private File served;

	@Before
	public void setUp() {
		chapter.bookId = 42;
		chapter.chapterId = 7;
		chapter.url = "http://book.example/chapter/42/7.txt";
		// Built the same way readChapter builds its path, so the checks look at the file the app
		// reads.
		chapterFile = new File(app.getFileCache().getBookDir(42, app.siteTypeId) + "7.txt");
		// Placed at the URL's path under www, so the request for chapter.url finds it.
		served = new File(www, "chapter/42/7.txt");
	}

	private void waitForChapter() throws Exception {
		waitFor(new Check() {
			public boolean done() throws Exception {
				return chapterFile.length() > 0 && TEXT.equals(new String(Files.readAllBytes(chapterFile.toPath()), "UTF-8"));
			}
		});
	}

	@Test
	public void downloadWritesTheChapterFile() throws Exception {
		write(served, TEXT);
		new ChapterDownloader(activity).download(chapter);
		waitForChapter();
	}

	@Test
	public void failedRequestToastsAndRetries() throws Exception {
		new ChapterDownloader(activity).download(chapter);
		// Nothing is served yet, so the request fails and no file is written.
		assertFalse(chapterFile.exists());
		// Served only now, before the main looper runs the posted task, so the retry finds the
		// chapter.
		write(served, TEXT);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(app.getString(R.string.zhangjie_neirong_chongxin_xiazai), ShadowToast.getTextOfLatestToast());
		waitForChapter();
	}

	@Test
	public void retriesStopAfterTwoInARow() throws Exception {
		new ChapterDownloader(activity).download(chapter);
		waitFor(new Check() {
			public boolean done() {
				// Three requests: the first download plus the two retries retryChapter allows
				// before resetting its count.
				return server.requests.size() == 3;
			}
		});
		// Keeps running the looper for a while to show that no fourth request follows.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(activity.getMainLooper()).idle();
		}
		assertEquals(3, server.requests.size());
	}

	@Test
	public void fileAtTheBookFolderIsRemoved() throws Exception {
		// An empty file at the chapter file's parent, which download must delete before it can
		// make the folder.
		File blocking = write(chapterFile.getParentFile(), "");
		write(served, TEXT);
		new ChapterDownloader(activity).download(chapter);
		assertFalse(blocking.isFile());
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(app.getString(R.string.shuji_wenjian_shunhuai_xiazai), ShadowToast.getTextOfLatestToast());
		waitForChapter();
	}

	@Test
	public void brokenAnswerAsksThenRetries() throws Exception {
		proxyToBrokenAnswer("第一");
		new ChapterDownloader(activity).download(chapter);
		assertFalse(chapterFile.exists());

		// Back to the working server before the dialog's retry runs.
		proxyTo(server.getPort());
		write(served, TEXT);
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.zhangjie_wenjian_shunhuai_chongxin), shadowOf(dialog).getMessage().toString());
		// The positive button calls retryChapter, which downloads on a new thread.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForChapter();
	}

	@Test
	public void emptyChapterIsFetchedAgain() throws Exception {
		write(chapterFile, "");
		write(served, TEXT);
		ChapterTaskRunner runner = new ChapterTaskRunner(activity);
		// An empty file reads as missing: null now, and EmptyChapterTask is posted.
		assertNull(runner.readChapter(chapter));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(app.getString(R.string.zhangjieneirongweikong), ShadowToast.getTextOfLatestToast());
		waitForChapter();
		assertEquals(TEXT, runner.readChapter(chapter));
	}
}
