package com.jaltelio.QDReader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltelio.QDReader.cache.BitmapCache;
import com.jaltelio.QDReader.db.helper.DbHelper;
import com.jaltelio.QDReader.ui.BaseActivity;
import com.jaltelio.QDReader.ui.BaseApplication;
import com.jaltelio.QDReader.update.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * Starts the app from its manifest and a stand-in server, on a copy of target/www, as the app's
 * HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected BaseApplication app;
	protected BaseActivity activity;
	protected File www;
	protected StubServer server;

	protected interface Check {
		boolean done() throws Exception;
	}

	@Before
	public void startServer() throws IOException {
		app = BaseApplication.getInstance();
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		www = Files.createTempDirectory("www").toFile();
		for (File file : new File("target/www").listFiles()) {
			Files.copy(file.toPath(), new File(www, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		server = new StubServer(www, 0);
		// HttpClientFactory routes through ProxySelector, which reads these properties, so
		// requests to any host reach this server.
		proxyTo(server.getPort());
	}

	protected static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Proxies to a server that answers once with 1000 bytes promised and only this body sent. */
	protected static void proxyToBrokenAnswer(final String body) throws IOException {
		// Port 0 lets the system pick a free port; the thread accepts one connection and then
		// closes the socket.
		final ServerSocket breaking = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket socket = breaking.accept();
					// Reads one chunk of the request and ignores it.
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					// The body is far shorter than the 1000 bytes promised, so the client's read
					// ends early with an IOException.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + body).getBytes("UTF-8"));
					socket.close();
					breaking.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		proxyTo(breaking.getLocalPort());
	}

	/** Robolectric keeps static fields between tests: no singleton may keep this test's app. */
	@After
	public void reset() throws Exception {
		server.close();
		DbHelper.getInstance().close();
		for (Class<?> type : new Class<?>[] { DbHelper.class, UpdateManager.class }) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			// Nulling instance makes the next getInstance build a new helper or manager for the
			// next test's application.
			field.set(null, null);
		}
		BitmapCache.clear();
	}

	/** Runs the main looper until the check holds. */
	protected static void waitFor(Check check) throws Exception {
		// 500 rounds of about 20 ms, roughly ten seconds, before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.done()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
}
