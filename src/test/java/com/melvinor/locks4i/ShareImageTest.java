/*
 * Robolectric test of UpdateGIFImageURLThread against the API server: it stores a PNG URL under
 * "png_" plus the image name and passes name and URL to its listener.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.UpdateGIFImageURLThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image share URL comes from the image-to-PNG stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageTest extends WithApiServer {
	private final List<String> mDone = new ArrayList<String>();

	/**
	 * Runs the thread's body on the calling thread, so the pref and listener results are in place
	 * when update returns.
	 */
	private void update(String name, String url) {
		UpdateGIFImageURLThread thread = new UpdateGIFImageURLThread(TestData.app(), name, url);
		thread.setListener((gifName, imageURL) -> mDone.add(gifName + " " + imageURL));
		thread.run();
	}

	@Test
	public void thePngUrlIsStoredAndServed() throws Exception {
		update("201.jpg", mServer.url() + "/images/201.jpg");
		String png = Pref.getPrefString("png_201.jpg");
		assertTrue(png, png.startsWith(mServer.url() + "/cdn/") && png.endsWith(".png"));
		assertEquals("[201.jpg " + png + "]", mDone.toString());
		// The stored URL downloads as an image 320 pixels wide.
		byte[] bytes = new GetGIFList().downloadGIF(png).toByteArray();
		assertEquals(320, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

		// An image the server lacks leaves no pref and reports a null URL.
		update("missing.jpg", mServer.url() + "/images/missing.jpg");
		assertNull(Pref.getPrefString("png_missing.jpg"));
		assertEquals("missing.jpg null", mDone.get(1));
	}
}
