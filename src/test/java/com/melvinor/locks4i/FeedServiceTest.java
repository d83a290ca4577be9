/*
 * Tests KeepAliveService's feed work against a local HTTP API server from WithApiServer. Each test
 * signs in, sends the service an action through Host, and then waits for a broadcast, a count or
 * the service looper to go idle. Results are checked through preferences, stored posts read by
 * storedIds, files and counted broadcasts. HeldFeed and a raw socket server control when image
 * downloads finish, so cancel, keep and cut-off cases can be set up while a download is still
 * running.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.Post;
import com.melvinor.locks4i.ui.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The feed updates of KeepAliveService against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedServiceTest extends WithApiServer {
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		mHost = new Host();
		// Every test starts signed in with the same token, user id, username and full name.
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
	}

	/**
	 * Lists the ids of the stored posts in the order DataManager returns them.
	 */
	static List<String> storedIds() {
		List<String> ids = new ArrayList<String>();
		for (Post p : new DataManager().getAllData(TestData.app())) {
			ids.add(p.mID);
		}
		return ids;
	}

	/** Waits until the service has handled the intents it was sent. */
	private void serviceIdle() {
		// Reads the service's private looper by reflection and runs its queued messages. Work on
		// other threads is not waited for.
		shadowOf((Looper) ReflectionHelpers.getField(mHost.mService, "mServiceLooper")).idle();
	}

	@Test
	public void refreshStoresTheFirstPageWithItsImagesAndBlurredCopies() throws Exception {
		// A stale stored page and next_url let the test show that a refresh replaces them: the old
		// post is gone and the next_url list shrinks to one entry.
		Pref.setPrefInt("feed_count", 1);
		Pref.setPrefString("feed_0", TestData.page(null, TestData.post("old", "9", "gone")));
		Pref.setPrefString("next_url", "http://old/page");
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		mHost.waitForBroadcast("new_data");

		assertEquals("[201, 202]", storedIds().toString());
		assertEquals(1, Pref.getStringList("next_url").size());
		// The count of new pictures equals the two posts on the first page.
		assertEquals(2, Pref.getPrefInt("new_gif_count"));
		assertTrue(mHost.broadcasts("heartbeat") > 0);
		for (String name : new String[] { "201.jpg", "202.jpg", "theo.jpg", "sunny_days.jpg" }) {
			assertTrue(name, TestData.app().getFileStreamPath(name).length() > 0);
		}
		// The white band across the picture spreads into its neighbours in the blurred copy.
		Bitmap sharp = CommentsManager.decodeFile(TestData.app().getFileStreamPath("201.jpg").getPath());
		Bitmap blur = CommentsManager.decodeFile(TestData.app().getFileStreamPath("201_blur.jpg").getPath());
		assertEquals(320, blur.getWidth());
		// The sampled pixel lies just beside the white band: dark in the sharp picture, lighter
		// after blurring.
		assertTrue(Color.green(sharp.getPixel(160, 124)) < 100);
		assertTrue(Color.green(blur.getPixel(160, 124)) > 110);
		// The next update is due an hour later.
		assertEquals(Pref.getPrefLong("last_update") + 3600000L, mHost.alarm(KeepAliveService.ACTION_UPDATE_CONTENT).triggerAtTime);
		// The download pool's threads end once its work is done.
		ThreadPoolExecutor pool = ReflectionHelpers.getField(ReflectionHelpers.getField(mHost.mService, "mUpdateThread"), "mDecodeThreadPool");
		// awaitTermination returns true only if the pool has been shut down and every task has
		// finished within 5 seconds.
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void aPinnedPictureSkipsTheUpdate() throws Exception {
		// A pin set one second ago is still in force, so the update returns early.
		Pref.setPrefLong("pin_gif_time", System.currentTimeMillis() - 1000);
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		serviceIdle();
		// updateContent writes last_update only when it runs.
		assertFalse(Pref.contains("last_update"));
	}

	@Test
	public void nextAndPreviousPagesSlideAWindowOfThree() throws Exception {
		// Each request waits until the cumulative next_data count reaches i. sent copies the loop
		// variable because the lambda needs an effectively final value.
		for (int i = 1; i <= 4; i++) {
			mHost.start(KeepAliveService.ACTION_UPDATE_NEXT_CONTENT);
			final int sent = i;
			Host.waitFor(() -> mHost.broadcasts("next_data") == sent);
		}
		assertEquals("[203, 204, 206, 207, 208]", storedIds().toString());
		assertEquals(4, Pref.getStringList("next_url").size());

		// A previous page brings back the earlier posts and drops the last page, and the next_url
		// list goes from 4 entries to 3.
		mHost.start(KeepAliveService.ACTION_UPDATE_PREV_CONTENT);
		mHost.waitForBroadcast("prev_data");
		assertEquals("[201, 202, 203, 204, 206, 207]", storedIds().toString());
		assertEquals(3, Pref.getStringList("next_url").size());
	}

	/** A feed server whose one page names images that come only when let go, so its downloads stay running. */
	private static class HeldFeed {
		final ServerSocket images = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final List<Socket> held = new CopyOnWriteArrayList<Socket>();
		/**
		 * A single countDown releases the held connection, and every later await returns at once.
		 */
		final CountDownLatch letGo = new CountDownLatch(1);
		final HttpServer feed;

		HeldFeed(String postId) throws Exception {
			File jpeg = TestData.app().getFileStreamPath("served.jpg");
			TestData.writeImage(jpeg.getPath(), Color.RED);
			new Thread(() -> {
				try {
					while (true) {
						Socket s = images.accept();
						held.add(s);
						letGo.await();
						s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + jpeg.length() + "\r\n\r\n").getBytes("UTF-8"));
						s.getOutputStream().write(Files.readAllBytes(jpeg.toPath()));
						s.shutdownOutput();
					}
				} catch (Exception closed) {
				}
			}).start();
			// Points the post's image URLs at the held socket instead of the test host name.
			String page = TestData.page(null, TestData.post(postId, "9", "slow")).replace("cdn.test", "127.0.0.1:" + images.getLocalPort());
			feed = Host.serveApi(page);
		}

		void close() throws Exception {
			images.close();
			feed.stop(0);
		}
	}

	@Test
	public void cancelStopsARunningUpdateSilently() throws Exception {
		HeldFeed server = new HeldFeed("c1");
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		// Waits until a download has connected and is blocked, so the cancel arrives mid-update.
		Host.waitFor(() -> !server.held.isEmpty());
		mHost.start(KeepAliveService.ACTION_CANCEL);
		serviceIdle();
		server.letGo.countDown();
		// The heartbeat before the downloads, then one as each of the two downloads ends.
		Host.waitFor(() -> mHost.broadcasts("heartbeat") == 3);
		server.close();
		// The cancelled update sends no new_data and stores nothing.
		assertEquals(0, mHost.broadcasts("new_data"));
		assertTrue(storedIds().isEmpty());
	}

	@Test
	public void aKeepAliveDuringANextPageLeavesItANextPage() throws Exception {
		HeldFeed server = new HeldFeed("n1");
		// A stored feed with a next link makes ACTION_UPDATE_NEXT_CONTENT fetch the /next page
		// from the API server.
		TestData.storeFeed(TestData.page(GetGIFList.API_URL + "/next", TestData.post("m1", "u1", "alice")));
		mHost.start(KeepAliveService.ACTION_UPDATE_NEXT_CONTENT);
		Host.waitFor(() -> !server.held.isEmpty());
		mHost.start(KeepAliveService.ACTION_KEEP);
		serviceIdle();
		server.letGo.countDown();
		// Waits for either broadcast, so a wrong one fails the assertions below instead of hanging
		// the test.
		Host.waitFor(() -> mHost.broadcasts("next_data") + mHost.broadcasts("new_data") > 0);
		server.close();
		assertEquals(1, mHost.broadcasts("next_data"));
		// The next page's post is appended after the stored one rather than replacing it.
		assertEquals("[m1, n1]", storedIds().toString());
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoFile() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// Skips request headers up to the blank line; if the connection ends first,
				// readLine returns null and the catch absorbs the error.
				while (!request.readLine().isEmpty()) {
				}
				// A chunk of 4096 bytes is announced, ten come, and the connection drops.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n0123456789".getBytes("UTF-8"));
			} catch (Exception e) {
			}
		}).start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.jpg";
		// The cut-off body makes downloadGIF return null.
		assertNull(new GetGIFList().downloadGIF(url, TestData.app()));
		server.close();
		// No partial file is left under that URL's name.
		assertFalse(new GetGIFList().isFileExists(url, TestData.app()));
	}

	@Test
	public void aRefusedTokenIsDroppedAndSignInAsked() throws Exception {
		// The stored feed's token is not one the server knows.
		TestData.storeFeed(TestData.page(null, TestData.post("m1", "u1", "alice")));
		// MainActivity must be running so its next started activity can be inspected.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, mHost.broadcasts("error_login"));
		// The token is removed, but the stored feed stays untouched.
		assertFalse(Pref.contains("access_token"));
		assertEquals("[m1]", storedIds().toString());
	}

	@Test
	public void theReferrerIsFoundFollowedAndShown() throws Exception {
		Pref.setPrefString("referrer", "locksapp");
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		mHost.waitForBroadcast("new_data");

		assertEquals("105", Pref.getPrefString("referrer_id"));
		assertEquals("105", Pref.getPrefString("one_user"));
		assertEquals("Locks App", Pref.getPrefString("referrer_fullname"));
		assertTrue(Pref.getPrefString("referrer_profile").endsWith("/images/locksapp.jpg"));
		assertEquals("[205]", storedIds().toString());
		// Asks the server for the second page of follows directly, to show the referrer account is
		// now followed.
		String follows = new GetGIFList().requestData(GetGIFList.API_URL + "/users/self/follows?access_token=token-mila&cursor=2");
		assertTrue(follows, follows.contains("\"username\":\"locksapp\""));
	}

	@Test
	public void anUnknownReferrerIsLeftAlone() throws Exception {
		Pref.setPrefString("referrer", "nobody_here");
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		mHost.waitForBroadcast("new_data");
		// An unknown username leaves referrer_id unset, and the normal first page is stored.
		assertNull(Pref.getPrefString("referrer_id"));
		assertEquals("[201, 202]", storedIds().toString());
	}
}
