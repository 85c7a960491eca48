package com.jaltelio.QDReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jaltelio.QDReader.db.SettingDAO;
import com.jaltelio.QDReader.update.UpdateCallback;
import com.jaltelio.QDReader.update.UpdateManager;
import com.jaltelio.QDReaderMM.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestCase {
	private static final String APK_URL = "http://3g.update.example/QDReader.apk";
	private UpdateManager manager;
	private final List<Integer> results = new ArrayList<Integer>();
	private File apk;
	private byte[] newApk;

	@Before
	public void setUp() throws Exception {
		manager = UpdateManager.getInstance(activity, true);
		manager.setCallback(new UpdateCallback() {
			public void notifyResult(int result) {
				results.add(result);
			}
		});
		apk = new File(app.getFileCache().getCachePath() + "QDReader.apk");
		newApk = Files.readAllBytes(new File(www, "QDReader.apk").toPath());
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network at all. Any other value gives a connected
		// network of that ConnectivityManager type, such as TYPE_WIFI.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void waitForInstaller() throws Exception {
		waitFor(new Check() {
			public boolean done() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		// Pops the activity that the wait above only peeked at.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getAbsolutePath(), intent.getData().getPath());
		assertArrayEquals(newApk, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void offlineCheckInstallsADownloadedApk() throws Exception {
		// With no network the check reports -1 before returning, since results is read right
		// after. Once apk exists, the same offline check installs it without any download.
		network(-1);
		manager.checkForUpdate(activity);
		assertEquals(Arrays.asList(-1), results);
		Files.write(apk.toPath(), newApk);
		manager.checkForUpdate(activity);
		waitForInstaller();
	}

	@Test
	public void onlineCheckPromptsForANewerVersion() throws Exception {
		// With versionCode 2 the check reports 0 and offers nothing. With 1 below, an update is
		// offered, so the served version is newer than 1 but not newer than 2.
		app.versionCode = 2;
		manager.checkForUpdate(activity);
		assertEquals(Arrays.asList(0), results);

		app.versionCode = 1;
		// A notify time one minute ahead keeps a plain check from prompting. The two-argument call
		// with true below shows the prompt anyway.
		SettingDAO.putString("SettingUpdateVersionNotifyTime", String.valueOf(System.currentTimeMillis() + 60000));
		manager.checkForUpdate(activity);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		manager.checkForUpdate(activity, true);
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本：修复了若干问题", shadowOf(prompt).getMessage().toString());
		assertTrue(UpdateManager.hasPendingUpdate());
		// Declining reports 0 again, moves the notify time into the future and downloads nothing.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Arrays.asList(0, 0), results);
		assertTrue(Long.parseLong(SettingDAO.getString("SettingUpdateVersionNotifyTime", "0")) > System.currentTimeMillis());
		assertFalse(apk.exists());
	}

	@Test
	public void onWifiTheApkDownloadsAtOnce() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		manager.checkForUpdate(activity);
		waitForInstaller();
	}

	@Test
	public void promptDownloadsWithProgressAndResumes() throws Exception {
		// A 100-byte partial file named 2.apktemp makes the download resume, so the server log
		// must show a Range of bytes=100-.
		Files.write(new File(app.getFileCache().getCachePath() + "2.apktemp").toPath(), Arrays.copyOf(newApk, 100));
		manager.checkForUpdate(activity);
		shadowOf(activity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForInstaller();
		assertTrue(server.requests.contains("GET " + APK_URL + " HTTP/1.1 bytes=100-"));
		// The dialog can still be inspected after it closes. It ends at 100%, and this small file
		// shows as 0.00MB, with two decimals.
		Dialog download = ShadowDialog.getLatestDialog();
		assertEquals("正在下载新版本", shadowOf(download).getTitle().toString());
		assertEquals("100%", ((TextView) download.findViewById(R.id.progress)).getText().toString());
		assertEquals("文件大小：0.00MB", ((TextView) download.findViewById(R.id.size)).getText().toString());
		assertFalse(download.isShowing());
	}

	@Test
	public void downloadWithoutDialog() throws Exception {
		// With false, the download of version 2 starts at once and no dialog is ever created.
		manager.handleUpdateInfo(false, "2", APK_URL);
		waitForInstaller();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusesTheApkOfAnotherApp() throws Exception {
		// Serves another app's package under the expected name. The wait ends on either a toast or
		// a started activity, so a wrong install fails the assertion instead of timing out. The
		// manager must start no installer and must leave no apk behind.
		Files.copy(new File(www, "Other.apk").toPath(), new File(www, "QDReader.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
		manager.handleUpdateInfo(false, "2", APK_URL);
		waitFor(new Check() {
			public boolean done() {
				return ShadowToast.getTextOfLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void givesUpAfterThreeBrokenDownloads() throws Exception {
		// A body that is not an APK never reaches the installer; the test waits until the manager
		// reports -2.
		write(new File(www, "QDReader.apk"), "not an apk");
		manager.handleUpdateInfo(false, "2", APK_URL);
		waitFor(new Check() {
			public boolean done() {
				return results.contains(-2);
			}
		});
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void localApk() throws Exception {
		// isApkReady and installLocalApk look only at apk in the cache folder. With no file both
		// are false; with valid bytes the install starts.
		assertFalse(UpdateManager.hasPendingUpdate());
		assertFalse(UpdateManager.isApkReady());
		assertFalse(manager.installLocalApk());
		Files.write(apk.toPath(), newApk);
		assertTrue(UpdateManager.isApkReady());
		assertTrue(manager.installLocalApk());
		waitForInstaller();

		// An unreadable local file is refused, deleted and reported with the apk_jiexi_fail toast.
		Files.write(apk.toPath(), "not an apk".getBytes("UTF-8"));
		assertFalse(manager.installLocalApk());
		assertFalse(apk.exists());
		assertEquals(app.getString(R.string.apk_jiexi_fail), ShadowToast.getTextOfLatestToast());
	}
}
