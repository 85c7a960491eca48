/*
 * Checks what application start-up leaves behind and the application's settings-backed helpers,
 * using the app and activity that AppTestCase prepares. The tests read SettingDAO and the database
 * directly to see where each value is kept, and use Robolectric shadows to observe started
 * services, activities and toasts. The getNext... shadow calls pop entries in start order, so each
 * assertion consumes one entry.
 */
package com.jaltelio.QDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jaltelio.QDReader.cache.BitmapCache;
import com.jaltelio.QDReader.core.AppConfig;
import com.jaltelio.QDReader.db.SettingDAO;
import com.jaltelio.QDReader.db.helper.DbHelper;
import com.jaltelio.QDReader.message.MsgService;
import com.jaltelio.QDReader.storage.FileCache;
import com.jaltelio.QDReader.ui.DailyWorksService;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

	@Test
	public void startKeepsTheDeviceIdAndStartsTheServices() {
		// 15 characters, the length of an IMEI, matching the ImeiTable row it is stored in.
		assertEquals(15, app.deviceId.length());
		Cursor cursor = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT Imei FROM ImeiTable", null);
		assertTrue(cursor.moveToFirst());
		assertEquals(app.deviceId, cursor.getString(0));
		cursor.close();
		assertEquals("mmmarket", app.source);
		assertEquals("1", SettingDAO.getString("SettingSiteTypeId", null));
		assertEquals("http://3g.api.example/", AppConfig.serverUrl);
		assertEquals("http://1.api.example/", AppConfig.mediaUrl);
		ShadowApplication shadow = shadowOf(app);
		// Each getNextStartedService call pops one entry, so these two lines also fix the order:
		// DailyWorksService first, then MsgService.
		assertEquals(DailyWorksService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals(MsgService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		// The id must survive a restart: with the field cleared, onCreate has to restore the same
		// value, not generate a new one.
		String first = app.deviceId;
		app.deviceId = null;
		app.onCreate();
		assertEquals(first, app.deviceId);
	}

	@Test
	public void settingsBackedCalls() {
		assertTrue(app.isGzipEnabled());
		assertEquals("1", SettingDAO.getString("SettingGZip", null));

		assertTrue(app.isNewShelf());
		// Writing "0" to SettingNewShelf directly does not change the answer; only
		// resetNewShelfFlag turns it false.
		SettingDAO.putString("SettingNewShelf", "0");
		assertTrue(app.isNewShelf());
		app.resetNewShelfFlag();
		assertFalse(app.isNewShelf());

		// With no token stored the user id is 0. Once a JSON token is stored, its UserId field is
		// returned as a long.
		assertEquals(0L, app.getUserId());
		SettingDAO.putString("SettingUserToken", "{\"UserId\":123456}");
		assertEquals(123456L, app.getUserId());

		assertTrue(app.hasValidConfig());
		assertTrue(app.isMmarketChannel());
	}

	@Test
	public void stringListAndOpenUrl() {
		app.addUniqueString("Book");
		// Matching ignores case, so "BOOK" finds the added "Book".
		assertFalse(app.isNotInStringList("BOOK"));
		assertTrue(app.isNotInStringList("other"));
		BitmapCache.put("http://img.example/1.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// resetStringList also empties BitmapCache, as the bitmap put just before shows.
		app.resetStringList();
		assertTrue(app.isNotInStringList("Book"));
		assertNull(BitmapCache.get("http://img.example/1.png"));

		app.openUrl("http://m.example/book/1");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://m.example/book/1"), intent.getData());
	}

	@Test
	public void storageFolders() {
		FileCache fileCache = app.getFileCache();
		for (String dir : new String[] { fileCache.getBookDir(), fileCache.getTempDir(), fileCache.getTempCoverDir(),
				fileCache.getLogDir(), fileCache.getFontsDir(), fileCache.getUserHeadDir() }) {
			// Passing dir as the message names the missing folder when the check fails.
			assertTrue(dir, new File(dir).isDirectory());
		}
		// A .nomedia file in the cover folder keeps the Android media scanner from indexing the
		// covers.
		assertTrue(new File(fileCache.getCoverDir() + ".nomedia").exists());
		// Both numbers become nested folders, book/42/3/, with a trailing slash.
		assertTrue(fileCache.getBookDir(42, 3).endsWith("book/42/3/"));
		assertTrue(fileCache.getCachePath().endsWith("/"));

		// Under the test's storage state, checkStorage toasts that the SD card state is abnormal
		// and some features will not work.
		fileCache.checkStorage(activity);
		assertEquals("SD卡状态异常，部分功能将无法使用", ShadowToast.getTextOfLatestToast());
	}
}
