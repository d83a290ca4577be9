/*
 * Tests FeedSettingsActivity against the local API server. open() builds the activity and polls
 * until a preference screen has been set. rows() renders each row as its title, plus " (off)" when
 * unchecked, so row order and check state are compared as one string. pool() reads a helper's
 * private download pool by reflection, letting tests wait on the pools or check that they end.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AbsListView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Feed settings list every follow against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedSettingsTest extends WithApiServer {

	@Before
	public void setUp() throws Exception {
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
	}

	static FeedSettingsActivity open() throws Exception {
		FeedSettingsActivity settings = Robolectric.buildActivity(FeedSettingsActivity.class).setup().get();
		// Polls until the rows have been built, because the screen is not set when setup()
		// returns.
		Host.waitFor(() -> settings.getPreferenceScreen() != null);
		return settings;
	}

	static List<String> rows(FeedSettingsActivity settings) {
		List<String> rows = new ArrayList<String>();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// The cast assumes every row is a CustomCheckBoxPreference; any other row type throws.
			FeedSettingsActivity.CustomCheckBoxPreference row = (FeedSettingsActivity.CustomCheckBoxPreference) screen.getPreference(i);
			rows.add(row.getTitle() + (row.isChecked() ? "" : " (off)"));
		}
		return rows;
	}

	private static ThreadPoolExecutor pool(Object owner) {
		// Both the photo helper and the profile helper keep their pool in a field of this name.
		return ReflectionHelpers.getField(owner, "mDecodeThreadPool");
	}

	@Test
	public void everyFollowIsARowWithTheBlacklistedOnesLast() throws Exception {
		// A blacklisted follow is listed last and unchecked.
		Pref.setStringList("BlackList", Arrays.asList("102"));
		FeedSettingsActivity settings = open();
		assertEquals("[Mila Stone, Nora K, sunny_days, Theo Park (off)]", rows(settings).toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.top).getVisibility());
		// The signed-in user's photo is saved under the username plus .jpg.
		assertTrue(settings.getFileStreamPath("mila.stone.jpg").exists());
		// Each row's photo replaces the default one once it has come.
		Host.waitFor(() -> settings.getPreferenceScreen().getPreference(3).getIcon() != settings.mDefaultUser);
		// Leaving the screen ends the threads of its download pools.
		ThreadPoolExecutor rowPhotos = pool(ReflectionHelpers.getField(settings, "mPhotoThread"));
		ThreadPoolExecutor profiles = pool(ReflectionHelpers.getField(settings, "mUpdateThread"));
		// Finishing the activity must shut down both pools, or awaitTermination returns false.
		settings.finish();
		assertTrue(rowPhotos.awaitTermination(5, TimeUnit.SECONDS));
		assertTrue(profiles.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void uncheckedRowsGoLastInAnyScriptAndUsersNoLongerFollowedAreDropped() throws Exception {
		Pref.setPrefString("user_fullname", "Ярослава");
		// The id 999 is not among the follows, so it is dropped on leaving: 4 entries become 3.
		Pref.setStringList("BlackList", Arrays.asList("102", "103", "104", "999"));
		FeedSettingsActivity settings = open();
		assertEquals("[Ярослава, Nora K (off), sunny_days (off), Theo Park (off)]", rows(settings).toString());
		// One row is checked, so the screen can be left, and it shows that user alone.
		settings.finish();
		assertTrue(settings.isFinishing());
		// With one row checked, that user's id becomes one_user.
		assertEquals("101", Pref.getPrefString("one_user"));
		assertEquals(3, Pref.getStringList("BlackList").size());
	}

	@Test
	public void aRowWhosePhotoLeavesTheCacheNeverHoldsARecycledOne() throws Exception {
		// Sixty follows with empty full names, all sharing one photo URL; with the signed-in
		// user's row that makes 61 rows.
		JSONObject[] follows = new JSONObject[60];
		for (int i = 0; i < follows.length; i++) {
			follows[i] = new JSONObject().put("id", "9" + i).put("username", "user" + i).put("full_name", "")
					.put("profile_picture", mServer.url() + "/images/theo.jpg");
		}
		HttpServer server = Host.serveApi(TestData.page(null, follows));
		FeedSettingsActivity settings = open();
		PreferenceScreen screen = settings.getPreferenceScreen();
		ThreadPoolExecutor pool = pool(ReflectionHelpers.getField(settings, "mPhotoThread"));
		// Waits until every queued photo task has finished before scrolling.
		Host.waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		assertTrue(screen.getPreference(20).getIcon() != settings.mDefaultUser);
		// Scrolling further down loads more photos than the cache keeps.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(settings.getListView(), "mOnScrollListener");
		// Simulates a scroll to rows 30 to 49 out of 61, then an idle state, which queues more
		// photo loads than the cache keeps.
		scroll.onScroll(settings.getListView(), 30, 20, 61);
		scroll.onScrollStateChanged(settings.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
			Thread.sleep(20);
		}
		// Before the main thread has run, and after.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				assertFalse("row " + i, ((BitmapDrawable) screen.getPreference(i).getIcon()).getBitmap().isRecycled());
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Stops the extra server that served the sixty follows.
		server.stop(0);
	}
}
