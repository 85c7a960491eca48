/*
 * Checks the image loader's three sources for a cover. A first getDrawable call returns null and
 * later hands the downloaded drawable to the callback, which collects it in loaded. Later calls
 * are expected to answer from the bitmap cache or, once that is cleared, from the saved file.
 * waitForCallback polls until exactly one callback has arrived, so loaded must be empty before
 * each load starts. cachedFile rebuilds the path where the download is expected to be saved.
 */
package com.jaltelio.QDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import com.jaltelio.QDReader.cache.BitmapCache;
import com.jaltelio.QDReader.storage.ImageCallback;
import com.jaltelio.QDReader.storage.ImageLoader;
import com.jaltelio.QDReader.storage.UrlKeyEncoder;
import com.jaltelio.QDReader.ui.cache.CacheManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageLoaderTest extends AppTestCase {
	private final List<Drawable> loaded = new ArrayList<Drawable>();
	private final ImageCallback callback = new ImageCallback() {
		public void imageLoaded(Drawable drawable, String url) {
			loaded.add(drawable);
		}
	};

	private void waitForCallback() throws Exception {
		waitFor(new Check() {
			public boolean done() {
				// Exactly one entry ends the wait, which is why brokenDownloadIsFetchedAgain
				// clears loaded before its second load.
				return loaded.size() == 1;
			}
		});
	}

	private File cachedFile(String url) {
		// No separator is added here, so getTempCoverDir must already end with one, as StartTest
		// shows getCachePath does.
		return new File(app.getFileCache().getTempCoverDir() + UrlKeyEncoder.encode(url.getBytes()));
	}

	private String servedCover() throws Exception {
		new File(www, "cover").mkdirs();
		// An 8x8 all-black PNG is enough to decode. Only the path /cover/1.png has to match the
		// file written under www; the host in the returned URL is arbitrary.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(www, "cover/1.png"));
		return "http://img.example/cover/1.png";
	}

	@Test
	public void loadsFromTheNetworkThenMemoryThenFile() throws Exception {
		String url = servedCover();
		ImageLoader loader = new ImageLoader(activity);

		assertNull(loader.getDrawable(url, callback));
		waitForCallback();
		assertNotNull(loaded.get(0));
		assertTrue(cachedFile(url).exists());

		// After the download the bitmap sits in BitmapCache, so the next call returns a drawable
		// at once. After CacheManager is cleared, the third call is expected to read the saved
		// file, and the single logged request shows that neither call went back to the network.
		assertNotNull(BitmapCache.get(url));
		assertNotNull(loader.getDrawable(url, callback));
		CacheManager.getInstance().clear();
		assertNotNull(loader.getDrawable(url, callback));
		assertEquals(1, server.requests.size());
	}

	@Test
	public void brokenDownloadIsFetchedAgain() throws Exception {
		String url = servedCover();
		// After the answer set up by proxyToBrokenAnswer, no file may remain in the cover folder.
		// That is what lets a new loader fetch the image again once proxyTo points back to the
		// server.
		proxyToBrokenAnswer("PNG");
		assertNull(new ImageLoader(activity).getDrawable(url, callback));
		waitForCallback();
		assertFalse(cachedFile(url).exists());

		proxyTo(server.getPort());
		// Drops the first callback's result so that waitForCallback can again wait for exactly
		// one.
		loaded.clear();
		assertNull(new ImageLoader(activity).getDrawable(url, callback));
		waitForCallback();
		assertNotNull(loaded.get(0));
	}

	@Test
	public void missingImageGivesNull() throws Exception {
		String url = "http://img.example/cover/none.png";
		assertNull(new ImageLoader(activity).getDrawable(url, callback));
		waitForCallback();
		// A 404 still triggers the callback, with a null drawable, and saves nothing.
		assertNull(loaded.get(0));
		assertFalse(cachedFile(url).exists());
	}
}
