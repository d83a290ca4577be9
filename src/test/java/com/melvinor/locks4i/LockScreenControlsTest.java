/*
 * Drives MainActivity under Robolectric over a feed that TestData stores before each test, with
 * open() building a fresh activity per scenario and finding its pager. The tests cover paging onto
 * the loading pages, pinning, refresh, search, the glow pad's targets and pulsing, the older
 * sliding tab, hand-over on a call, blacklists, pruning of image files, video playback and
 * fullscreen. Preferences set through Pref before open() choose each case. Started activities and
 * services are read from the application's shadow, and messages from ShadowToast.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.VideoView;

import com.melvinor.locks4i.ui.DummyActivity;
import com.melvinor.locks4i.ui.ExtEdit;
import com.melvinor.locks4i.ui.MainActivity;
import com.melvinor.locks4i.ui.SlidingTab;
import com.nordavo.glowpadview.GlowPadView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The lock screen's controls over a stored feed of three posts. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenControlsTest {
	/**
	 * Replaced on every open(), so a test that opens twice checks only the newest activity.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mMain;
	private ViewPager mPager;

	@Before
	public void setUp() throws Exception {
		// Three posts with no next URL, so the pager holds exactly three pages unless a test
		// stores another feed.
		TestData.storeFeed(TestData.page(null, TestData.post("m1", "u1", "alice"), TestData.post("m2", "u2", "bob"),
				TestData.post("m3", "u3", "carol")));
	}

	private void open() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mController.get();
		// Runs posted main-thread work before the pager is looked up, since the pages are built
		// after setup.
		idle();
		View first = ((ViewGroup) mMain.findViewById(R.id.common)).getChildAt(0);
		// Null when the first child of the common container is not a pager; a test that then uses
		// mPager fails with a NullPointerException rather than an assertion message.
		mPager = first instanceof ViewPager ? (ViewPager) first : null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void select(int page) {
		// Passing false skips the scroll animation, so one idle completes the selection.
		mPager.setCurrentItem(page, false);
		idle();
	}

	private static void offline() {
		// With no active network the app treats itself as offline.
		shadowOf((ConnectivityManager) TestData.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String string(int id) {
		return TestData.app().getString(id);
	}

	@Test
	public void edgePagesLoadMoreAndOfflineSwipesPastTheLastPostAreRefused() throws Exception {
		// A next URL plus four stored next_url entries give a loading page on each side: two posts
		// plus two loading pages make the four pages asserted below, with the first post at
		// position 1.
		TestData.storeFeed(TestData.page("http://cdn.test/next", TestData.post("m1", "u1", "alice"), TestData.post("m2", "u2", "bob")));
		Pref.setStringList("next_url", Arrays.asList("a", "b", "c", "d"));
		open();
		assertEquals(4, mPager.getAdapter().getCount());
		assertEquals(1, mPager.getCurrentItem());
		// Drains the services started while opening, so the next read sees only the one the page
		// change starts.
		while (shadowOf(TestData.app()).getNextStartedService() != null) {
		}
		select(0);
		// Reaching the leading loading page asks the service for earlier content.
		assertEquals(KeepAliveService.ACTION_UPDATE_PREV_CONTENT, shadowOf(TestData.app()).getNextStartedService().getIntExtra(KeepAliveService.ACTION, -1));

		select(2);
		offline();
		long t = SystemClock.uptimeMillis();
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 150, 0));
		// Ten moves from x 230 down to 50, 20 px and 10 ms apart, make a quick leftward swipe past
		// the last post; the lift follows at 120 ms.
		for (int x = 230, dt = 10; x >= 50; x -= 20, dt += 10) {
			mPager.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, MotionEvent.ACTION_MOVE, x, 150, 0));
		}
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 150, 0));
		// idleFor lets any settling animation finish before the page is checked.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, mPager.getCurrentItem());
		assertEquals(string(R.string.refresh_problem), toast());
		// Nor can a double tap like offline.
		ShadowToast.reset();
		Host.tap(mPager, 100, 150);
		Host.tap(mPager, 100, 150);
		assertEquals(string(R.string.refresh_problem), toast());
		// Index 1 of the stored feed is the second post, shown on the third page with view id
		// 1002; its stored like flag and its likes label both stay unchanged.
		assertFalse(new DataManager().getAllData(mMain).get(1).mUserLikes);
		assertEquals("1K ", ((android.widget.TextView) mPager.findViewById(1002).findViewById(R.id.likes)).getText().toString());
	}

	@Test
	public void pinKeepsOnePictureAndUnpinGoesBackToIt() {
		open();
		select(1);
		// The second page holds the post m2.
		mMain.findViewById(R.id.pin).performClick();
		idle();
		// A pin shrinks the pager to the pinned picture alone and stores its file path and the
		// time of the pin.
		assertEquals(1, mPager.getAdapter().getCount());
		assertEquals(string(R.string.pin_msg), toast());
		assertTrue(Pref.getPrefString("pin_gif").endsWith("/m2.jpg"));
		// The stored time must be near now; 5 s leaves room for a slow run.
		assertTrue(System.currentTimeMillis() - Pref.getPrefLong("pin_gif_time") < 5000);
		// Refresh is refused while a picture is pinned.
		mMain.findViewById(R.id.refresh).performClick();
		assertEquals(string(R.string.unpin_to_reload), toast());

		// The same button unpins: pin_gif becomes the empty string and all three pages come back,
		// on the page that was pinned.
		mMain.findViewById(R.id.pin).performClick();
		idle();
		assertEquals(string(R.string.unpin_msg), toast());
		assertEquals("", Pref.getPrefString("pin_gif"));
		assertEquals(3, mPager.getAdapter().getCount());
		assertEquals(1, mPager.getCurrentItem());
	}

	@Test
	public void aPinPressOnTheFirstLoadingPageDoesNothing() throws Exception {
		// An empty feed leaves only a loading page, where there is no picture to pin.
		TestData.storeFeed();
		open();
		mMain.findViewById(R.id.pin).performClick();
		// The key must not be written at all, not even as an empty value.
		assertFalse(Pref.contains("pin_gif"));
	}

	@Test
	public void aPinExpiresAfterADay() {
		Pref.setPrefString("pin_gif", TestData.app().getFileStreamPath("m2.jpg").getPath());
		// A 23 h old pin still holds and a 25 h old one is dropped, so expiry lies between those
		// two ages.
		Pref.setPrefLong("pin_gif_time", System.currentTimeMillis() - 23 * 3600 * 1000L);
		open();
		assertEquals(1, mPager.getAdapter().getCount());
		Pref.setPrefLong("pin_gif_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
		open();
		assertEquals(3, mPager.getAdapter().getCount());
	}

	@Test
	public void refreshReplacesThePagesWithALoadingPageThatUpdatesOnceUnlessOffline() {
		// Covers page 0 and page 1, reopening the activity for each.
		for (int page = 0; page < 2; page++) {
			open();
			select(page);
			while (shadowOf(TestData.app()).getNextStartedService() != null) {
			}
			mMain.findViewById(R.id.refresh).performClick();
			assertEquals(1, mPager.getAdapter().getCount());
			// Exactly one update request per refresh; the following read must be null.
			assertEquals(KeepAliveService.ACTION_UPDATE_CONTENT, shadowOf(TestData.app()).getNextStartedService().getIntExtra(KeepAliveService.ACTION, -1));
			assertNull(shadowOf(TestData.app()).getNextStartedService());
		}

		open();
		offline();
		mMain.findViewById(R.id.refresh).performClick();
		// Offline, refresh keeps the three pages and only shows the problem message.
		assertEquals(3, mPager.getAdapter().getCount());
		assertEquals(string(R.string.refresh_problem), toast());
	}

	@Test
	public void searchOpensTheBrowserAndClosesTheLockScreen() {
		open();
		// An empty query starts nothing and keeps the lock screen open.
		search("");
		assertNull(Host.started());
		assertFalse(mMain.isFinishing());
		search("red sunset");
		Intent browser = Host.started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The space is sent as %20; the browser starts in a new task and the lock screen finishes.
		assertEquals("http://www.google.com/search?q=red%20sunset", browser.getDataString());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(mMain.isFinishing());

		// With the Search preference off, the box is hidden but keeps its place (INVISIBLE, not
		// GONE).
		Pref.setPrefBoolean("Search", false);
		open();
		assertEquals(View.INVISIBLE, mMain.findViewById(R.id.editSearch).getVisibility());
	}

	private void search(String text) {
		ExtEdit edit = (ExtEdit) mMain.findViewById(R.id.editSearch);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}


	/** The glow pad's handle, placed below the picture: its centre, and the top of the pad's area. */
	private float[] handle(GlowPadView pad) {
		// Picture view ids are 2000 plus the page position.
		View pic = mPager.findViewById(2000 + mPager.getCurrentItem());
		int[] loc = new int[2];
		int[] padLoc = new int[2];
		pic.getLocationOnScreen(loc);
		pad.getLocationOnScreen(padLoc);
		// The picture is treated as square, so its bottom is its top plus its width; subtracting
		// the pad's top puts that bottom in pad coordinates.
		int top = loc[1] + pic.getWidth() - padLoc[1];
		int below = mMain.getWindowManager().getDefaultDisplay().getHeight() - loc[1] - pic.getWidth();
		// Example: picture top 100 on screen, width 480, pad top 50 and display height 800 give
		// top 530 and below 220, so the handle is taken at y 640; below / 2 is integer division.
		return new float[] { pad.getWidth() / 2f, top + below / 2, top };
	}

	/** Drags the glow pad's handle to the target at the angle, which lies on the screen. */
	private void dragGlowPad(double degrees) {
		GlowPadView pad = (GlowPadView) mMain.findViewById(R.id.glow_pad_view);
		float[] h = handle(pad);
		// Targets lie 110 dp from the handle; the density turns that into pixels.
		float r = 110 * mMain.getResources().getDisplayMetrics().density;
		float x = h[0] + r * (float) Math.cos(Math.toRadians(degrees));
		// Screen y grows downward, so the sine is subtracted: 90 degrees points straight up, 0 to
		// the right and 180 to the left.
		float y = h[1] - r * (float) Math.sin(Math.toRadians(degrees));
		// The pad fills the screen below the status bar.
		assertTrue("target off the screen", y > 0 && y < pad.getHeight());
		// A touch on the picture, above the glow pad's area, is left to the pictures.
		long t = SystemClock.uptimeMillis();
		// The pad must decline a down event 5 px above its area, so gestures on the picture still
		// reach the pager beneath.
		assertFalse(pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, h[0], h[2] - 5, 0)));
		Host.drag(pad, h[0], h[1], x, y);
	}

	@Test
	public void glowPadTargetsUnlockOpenTheCameraAndThePhotoApp() {
		open();
		// The right-hand target unlocks to the home screen.
		dragGlowPad(0);
		Intent home = Host.started();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(mMain.isFinishing());

		open();
		// The top target opens the still-image camera.
		dragGlowPad(90);
		assertEquals("android.media.action.STILL_IMAGE_CAMERA", Host.started().getAction());
		assertTrue(mMain.isFinishing());

		open();
		// The left-hand target opens the photo app's web page while the app is missing; once
		// installed, the same drag launches the app's package.
		dragGlowPad(180);
		assertEquals("https://www.instagram.com", Host.started().getDataString());
		TestData.installApp("com.instagram.android");
		dragGlowPad(180);
		assertEquals("com.instagram.android", Host.started().getComponent().getPackageName());
		assertTrue(mMain.isFinishing());
	}

	/** How many times the glow pad pulses over the next four seconds and a bit. */
	private int pings(GlowPadView pad) {
		int pings = 0;
		// Time advances only through idleFor, so the loop runs 45 steps of 100 ms.
		for (long end = SystemClock.uptimeMillis() + 4500; SystemClock.uptimeMillis() < end; ) {
			// Clearing first means any animation found after the step was started during that
			// step.
			pad.clearAnimation();
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			pings += pad.getAnimation() != null ? 1 : 0;
		}
		return pings;
	}

	@Test
	public void glowPadPingsWhileNotHeld() {
		open();
		GlowPadView pad = (GlowPadView) mMain.findViewById(R.id.glow_pad_view);
		assertTrue(pings(pad) > 0);
		float[] h = handle(pad);
		long t = SystemClock.uptimeMillis();
		// A down event on the handle is consumed and grabs it; while held, the pad must not pulse.
		assertTrue(pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, h[0], h[1], 0)));
		assertEquals(0, pings(pad));
	}

	@Test
	public void beforeApi11TheSlidingTabUnlocksAndTogglesTheRinger() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked only around open() so the layout picks the sliding tab; the finally
		// block restores it for later tests even if open() throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			open();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertNull(mMain.findViewById(R.id.glow_pad_view));
		SlidingTab tab = (SlidingTab) mMain.findViewById(R.id.sliding_tab);
		AudioManager audio = (AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// A full slide from the right edge to the left toggles the ringer: normal becomes vibrate,
		// and a second full slide turns it back.
		Host.drag(tab, tab.getWidth() - 5, tab.getHeight() / 2, 5, tab.getHeight() / 2);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// A slide that stops half way does nothing.
		Host.drag(tab, tab.getWidth() - 5, tab.getHeight() / 2, tab.getWidth() / 2, tab.getHeight() / 2);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		Host.drag(tab, tab.getWidth() - 5, tab.getHeight() / 2, 5, tab.getHeight() / 2);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// A slide from left to right unlocks to the home screen.
		Host.drag(tab, 5, tab.getHeight() / 2, tab.getWidth() - 5, tab.getHeight() / 2);
		assertTrue(Host.started().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void aCallHandsOverToTheDummyScreen() {
		open();
		assertNull(Host.started());
		// A ringing call makes the lock screen start the dummy screen and finish.
		shadowOf((TelephonyManager) mMain.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Intent dummy = Host.started();
		assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertTrue(mMain.isFinishing());
		DummyActivity shown = Robolectric.buildActivity(DummyActivity.class, dummy).setup().get();
		// The dummy screen shows over the keyguard and finishes itself at once.
		assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void aFeedWithEveryPosterBlacklistedOffersThePhotoApp() {
		// With all three posters blacklisted nothing is left to show, so a dialog offers the photo
		// app.
		Pref.setStringList("BlackList", Arrays.asList("u1", "u2", "u3"));
		open();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(string(R.string.no_photos_text), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("https://www.instagram.com", Host.started().getDataString());
	}

	@Test
	public void newImagesDeleteTheOldestUnusedFilesAbove150() throws Exception {
		File pinned = TestData.app().getFileStreamPath("pinned.jpg");
		TestData.writeImage(pinned.getPath(), 0);
		// Older than every other file, so only the pin can keep it.
		pinned.setLastModified(1000);
		Pref.setPrefString("pin_gif", pinned.getPath());
		Pref.setPrefLong("pin_gif_time", System.currentTimeMillis());
		for (int i = 0; i < 155; i++) {
			File f = TestData.app().getFileStreamPath("old" + i + ".jpg");
			TestData.writeImage(f.getPath(), 0);
			// Times are 100000 ms plus 1 s per index, so old0 is the oldest of these.
			f.setLastModified(100000L + i * 1000L);
		}
		// A nonzero count of new images makes open() prune; it is reset to 0 afterwards.
		Pref.setPrefInt("new_gif_count", 2);
		open();
		for (int i = 0; i < 155; i++) {
			// Only old0 to old4, the five oldest, are removed; the pinned file stays though it is
			// oldest, and the first post's blurred image gets written.
			assertEquals("old" + i, i >= 5, TestData.app().getFileStreamPath("old" + i + ".jpg").exists());
		}
		assertTrue(pinned.exists());
		assertTrue(TestData.app().getFileStreamPath("m1_blur.jpg").exists());
		assertEquals(0, Pref.getPrefInt("new_gif_count"));
	}

	@Test
	public void aVideoPlaysAndPausesOverThePicture() throws Exception {
		JSONObject video = TestData.post("v1", "u4", "dave").put("type", "video")
				.put("videos", new JSONObject().put("standard_resolution", new JSONObject().put("url", "http://cdn.test/v1.mp4")));
		TestData.storeFeed(TestData.page(null, video));
		open();
		View page = mPager.findViewById(1000);
		VideoView videoView = (VideoView) page.findViewById(R.id.current_video);
		ImageView play = (ImageView) page.findViewById(R.id.play);
		// A click on the picture (id 2000 at position 0) loads the video URL and shows the video
		// view.
		page.findViewById(2000).performClick();
		assertEquals("http://cdn.test/v1.mp4", shadowOf(videoView).getVideoURIString());
		assertEquals(View.VISIBLE, videoView.getVisibility());

		// Registers a 5 s clip so the shadow player can prepare this data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v1"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("v1");
		player.prepare();
		// The prepared callback starts playback and swaps the play icon for the pause icon.
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.pause_big, shadowOf(play.getDrawable()).getCreatedFromResId());
		// A second click pauses and brings back the play icon.
		page.findViewById(2000).performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.play_big, shadowOf(play.getDrawable()).getCreatedFromResId());

		// A playback error surfaces as the refresh problem message.
		shadowOf(videoView).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(string(R.string.refresh_problem), toast());
	}

	@Test
	public void fullscreenIsAppliedAndAChangeRestartsTheScreen() {
		Pref.setPrefBoolean("enable_fullscreen", true);
		open();
		assertTrue((mMain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Pref.setPrefBoolean("enable_fullscreen", false);
		// After the preference changes, resuming makes the activity start a new MainActivity and
		// finish itself.
		mController.pause().resume();
		assertEquals(MainActivity.class.getName(), Host.started().getComponent().getClassName());
		assertTrue(mMain.isFinishing());
	}
}
