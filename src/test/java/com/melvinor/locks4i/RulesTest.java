/*
 * Robolectric tests of the rules the screens rest on: DataManager's URL history and its window
 * over stored feed pages with the blacklist applied, Post parsing and like lookup,
 * CommentsManager's relative dates and downsampled decoding, and Pref's device-bound encrypted
 * strings. Each test seeds prefs or files through TestData, calls the code directly and checks
 * returned values or the pref store.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.provider.Settings;

import com.melvinor.locks4i.api.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens and the service rest on: the stored feed window and history, parsing,
 * dates, images, prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Maps posts to their ids in order, so a result compares as one string such as "[1, 3]".
	 */
	private static List<String> ids(List<Post> posts) {
		List<String> ids = new ArrayList<String>();
		for (Post p : posts) {
			ids.add(p.mID);
		}
		return ids;
	}

	/**
	 * Builds one page with no next URL; each post's user id is "u" plus the post id, so
	 * blacklisting "u2" drops post "2".
	 */
	private static String page(String... ids) throws Exception {
		JSONObject[] posts = new JSONObject[ids.length];
		for (int i = 0; i < ids.length; i++) {
			posts[i] = TestData.post(ids[i], "u" + ids[i], "user" + ids[i]);
		}
		return TestData.page(null, posts);
	}

	@Test
	public void theUrlHistoryGivesThePageBeforeTheWindow() {
		DataManager dm = new DataManager();
		// Three saved URLs are not yet enough for a previous page: history stays empty and
		// getPrevUrl gives null.
		for (String url : new String[] { "a", "b", "c" }) {
			dm.saveNextUrl(url);
		}
		assertTrue(DataManager.historyEmpty());
		assertNull(dm.getPrevUrl(TestData.app()));
		// With "a" to "e" saved, the previous URL is "b", the one just before the last three
		// saved.
		dm.saveNextUrl("d");
		dm.saveNextUrl("e");
		assertFalse(DataManager.historyEmpty());
		assertEquals("b", dm.getPrevUrl(TestData.app()));
		// Removing as many URLs as were saved leaves no next_url key at all.
		for (int i = 0; i < 5; i++) {
			dm.removePrevUrL();
		}
		assertFalse(Pref.contains("next_url"));
	}

	@Test
	public void loadingStartsAtTheNewestOrOldestPageAndSkipsTheBlacklist() throws Exception {
		// Posts 1 to 7 over three pages with user u2 blacklisted: loadNext returns every other
		// post and selects index 4, post 6, the first post of the newest page, while loadPrev
		// selects index 1.
		TestData.storeFeed(page("1", "2", "3"), page("4", "5"), page("6", "7"));
		Pref.setStringList("BlackList", Arrays.asList("u2"));
		DataManager dm = new DataManager();
		assertEquals("[1, 3, 4, 5, 6, 7]", ids(dm.loadNext(TestData.app())).toString());
		assertEquals(4, dm.getSelectedItem());
		dm.loadPrev(TestData.app());
		assertEquals(1, dm.getSelectedItem());
		assertFalse(dm.noDataInFeed());

		// Blacklisting every author leaves loadCurrentData empty and makes noDataInFeed true.
		Pref.setStringList("BlackList", Arrays.asList("u1", "u2", "u3", "u4", "u5", "u6", "u7"));
		assertTrue(dm.loadCurrentData(TestData.app()).isEmpty());
		assertTrue(dm.noDataInFeed());
	}

	@Test
	public void postsParseUntilABrokenOne() throws Exception {
		// The video post yields its video URL and place; the next post lacks likes, so parsing
		// stops there and the valid post after it is dropped too, leaving one post.
		JSONObject video = TestData.post("v", "u", "eve").put("type", "video").put("location", new JSONObject().put("name", "Oslo"))
				.put("videos", new JSONObject().put("standard_resolution", new JSONObject().put("url", "http://cdn.test/v.mp4")));
		JSONObject broken = TestData.post("x", "u", "eve");
		broken.remove("likes");
		List<Post> posts = Post.fromJSON(TestData.page(null, video, broken, TestData.post("y", "u", "eve")), TestData.app(), false);
		assertEquals(1, posts.size());
		assertTrue(posts.get(0).mIsVideo);
		assertEquals("http://cdn.test/v.mp4", posts.get(0).mVideoURL);
		assertEquals("Oslo", posts.get(0).mLocation);
		// Parsed with false as the last argument, a post names no image file.
		assertNull(posts.get(0).mFileName);
		// A page whose meta code is not 200 and text that is not JSON both parse to an empty list.
		assertTrue(Post.fromJSON("{\"meta\":{\"code\":400}}", TestData.app(), false).isEmpty());
		assertTrue(Post.fromJSON("<html>", TestData.app(), false).isEmpty());

		assertEquals("http://next", Post.getNextUrl(TestData.page("http://next")));
		// A page without pagination gives an empty string, not null.
		assertEquals("", Post.getNextUrl(TestData.page(null)));
		// A like finds no post of another id, nor any in a broken page.
		assertNull(Post.ChangeLike(page("1"), "9", true));
		assertNull(Post.ChangeLike("not json", "1", true));
	}

	@Test
	public void datesShowTheLargestUnit() {
		// Times are Unix seconds: 7300 s back is just over two hours and shows "2h"; 90000 s is 25
		// hours and shows "1d", only the largest whole unit; a minute ahead shows "now".
		long now = System.currentTimeMillis() / 1000;
		assertEquals("2h", CommentsManager.formatDate(Long.toString(now - 7300)));
		assertEquals("1d", CommentsManager.formatDate(Long.toString(now - 90000)));
		assertEquals("now", CommentsManager.formatDate(Long.toString(now + 60)));
	}

	@Test
	public void decodingHalvesWhileBothSidesStayLargeEnough() throws Exception {
		// A 1000x800 JPEG decoded for at least 200x200 is halved twice to 250x200, as a third
		// halving would give 125x100, below the bound; without bounds the full 1000 width is kept.
		String path = TestData.app().getFileStreamPath("big.jpg").getPath();
		Bitmap big = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
		big.compress(Bitmap.CompressFormat.JPEG, 80, new java.io.FileOutputStream(path));
		Bitmap small = CommentsManager.decodeFile(path, 200, 200);
		assertEquals(250, small.getWidth());
		assertEquals(200, small.getHeight());
		assertEquals(1000, CommentsManager.decodeFile(path).getWidth());
	}

	@Test
	public void encryptedPrefsReadBackOnlyOnTheSameDevice() {
		// The JVM's cipher, unlike Android's, takes only 8-byte salts: the host's device ids have 8 characters.
		Settings.Secure.putString(TestData.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d");
		// After the write Pref.contains finds no plain "secret" entry; the value reads back while
		// the same device id is set, and a different id gives null.
		Pref.setPrefStringEnc(TestData.app(), "secret", "open sesame");
		assertFalse(Pref.contains("secret"));
		assertEquals("open sesame", Pref.getPrefStringEnc(TestData.app(), "secret"));
		Settings.Secure.putString(TestData.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d6c");
		assertNull(Pref.getPrefStringEnc(TestData.app(), "secret"));
	}
}
