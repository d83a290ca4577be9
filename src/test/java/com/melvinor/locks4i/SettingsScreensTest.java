/*
 * Robolectric tests of the settings, feed settings, share and rate-us screens, driven through
 * their preference rows and buttons against the API server WithApiServer starts for each test.
 * Tests check the prefs each action writes, the intent it starts as Host.started() reports it, and
 * the toast or dialog shown when an intent cannot be started. Feed-settings rows come from
 * FeedSettingsTest.rows, where "(off)" marks an unchecked row.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.widget.FacebookDialog;
import com.melvinor.locks4i.ui.SettingsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, share and rate-us screens; the feed settings rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends WithApiServer {

	private static <T extends Activity> T open(Class<T> screen) {
		// An installed app always has its signing certificate; the share screen logs its hash.
		shadowOf(TestData.app().getPackageManager()).getInternalMutablePackageInfo(TestData.app().getPackageName())
				.signatures = new Signature[] { new Signature("0a0b0c") };
		// setup() takes the activity through create, start and resume, so its preference list is
		// filled before rows are read.
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * Builds a fresh view for the adapter row instead of reading an on-screen child, so rows that
	 * were never laid out work too.
	 */
	private static View row(PreferenceActivity screen, int position) {
		ListView list = screen.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Clicks a row as the list would, passing the position as both position and id.
	 */
	private static void click(PreferenceActivity screen, int position) {
		ListView list = screen.getListView();
		list.performItemClick(row(screen, position), position, position);
	}

	/** Presses the button a row puts in its widget frame. */
	private static void pressWidget(PreferenceActivity screen, int position) {
		((ViewGroup) row(screen, position).findViewById(android.R.id.widget_frame)).getChildAt(0).performClick();
	}

	/**
	 * The intent wrapped in the last started activity's EXTRA_INTENT, the way a chooser carries
	 * it.
	 */
	private static Intent chosen() {
		return (Intent) Host.started().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void settingsTogglesRowsAndSignOut() throws Exception {
		// A stored feed and a blacklist are seeded so that signing out can be seen to clear them.
		TestData.storeFeed(TestData.page(null, TestData.post("m1", "u1", "alice")));
		Pref.setStringList("BlackList", Arrays.asList("u9"));
		SettingsActivity settings = open(SettingsActivity.class);
		// Opening settings starts the service, and the last action it receives is a cancel.
		List<Integer> actions = new Host().runStartedServices();
		assertEquals(KeepAliveService.ACTION_CANCEL, (int) actions.get(actions.size() - 1));

		// Row 0's button turns LockScreen on; row 1's flips Search, which defaults to true, off
		// and back on.
		pressWidget(settings, 0);
		assertTrue(Pref.getPrefBoolean("LockScreen"));
		pressWidget(settings, 1);
		assertFalse(Pref.getPrefBoolean("Search", true));
		pressWidget(settings, 1);
		assertTrue(Pref.getPrefBoolean("Search", true));

		// Row 3 opens feed settings, row 4 a mail chooser and row 5 the share screen.
		click(settings, 3);
		assertEquals(FeedSettingsActivity.class.getName(), Host.started().getComponent().getClassName());
		click(settings, 4);
		Intent mail = chosen();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@app-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// With activity checking on and no mail app registered, the start fails and row 4 shows
		// the no_emails toast instead.
		shadowOf(TestData.app()).checkActivities(true);
		click(settings, 4);
		assertEquals(settings.getString(R.string.no_emails), ShadowToast.getTextOfLatestToast());
		shadowOf(TestData.app()).checkActivities(false);
		click(settings, 5);
		assertEquals(ShareActivity.class.getName(), Host.started().getComponent().getClassName());

		// Row 2's button signs out: token, blacklist and feed count are cleared and settings
		// finishes.
		pressWidget(settings, 2);
		assertFalse(Pref.contains("access_token"));
		assertFalse(Pref.contains("BlackList"));
		assertEquals(0, Pref.getPrefInt("feed_count"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void feedSettingsSaveTheBlacklistAndOneUser() throws Exception {
		TestData.storeFeed(TestData.page(null, TestData.post("m1", "u1", "alice")));
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
		// The rows are the signed-in user and the users the API server's seed data lists for her.
		FeedSettingsActivity feed = FeedSettingsTest.open();
		// Rows: Mila Stone, Nora K, sunny_days, Theo Park. Select none, then check Nora K alone.
		feed.findViewById(R.id.deselect_all).performClick();
		assertEquals("[Mila Stone (off), Nora K (off), sunny_days (off), Theo Park (off)]", FeedSettingsTest.rows(feed).toString());
		// With every row off, finish is refused with the select_one toast and the screen stays
		// open.
		feed.finish();
		assertEquals(feed.getString(R.string.select_one), ShadowToast.getTextOfLatestToast());
		assertFalse(feed.isFinishing());

		// Checking only row 1, Nora K, lets finish go through: one_user becomes her id, the other
		// three users go on the blacklist and the stored feed count resets to 0.
		click(feed, 1);
		feed.finish();
		assertTrue(feed.isFinishing());
		assertEquals("104", Pref.getPrefString("one_user"));
		assertEquals(3, Pref.getStringList("BlackList").size());
		assertEquals(0, Pref.getPrefInt("feed_count"));

		// Back to the whole feed: the one-user mode ends and the stored feed is cleared again.
		TestData.storeFeed(TestData.page(null, TestData.post("m1", "u1", "alice")));
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
		feed = FeedSettingsTest.open();
		// The lone user chosen before now heads the list, checked, with the rest off.
		assertEquals("[Nora K, Mila Stone (off), sunny_days (off), Theo Park (off)]", FeedSettingsTest.rows(feed).toString());
		// Deselecting then selecting all checks every row, so finish drops one_user, empties the
		// blacklist and resets the feed count.
		feed.findViewById(R.id.deselect_all).performClick();
		feed.findViewById(R.id.select_all).performClick();
		feed.finish();
		assertTrue(feed.isFinishing());
		assertFalse(Pref.contains("one_user"));
		assertTrue(Pref.getStringList("BlackList").isEmpty());
		assertEquals(0, Pref.getPrefInt("feed_count"));
	}

	@Test
	public void theReferrerIsCheckedAloneOrNotAtAllUntilFollowed() throws Exception {
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
		// A referrer stored with one_user equal to its id is listed first and checked alone.
		Pref.setPrefString("referrer", "locksapp");
		Pref.setPrefString("referrer_id", "105");
		Pref.setPrefString("referrer_fullname", "Locks App");
		Pref.setPrefString("referrer_profile", mServer.url() + "/images/locksapp.jpg");
		Pref.setPrefString("one_user", "105");
		FeedSettingsActivity feed = FeedSettingsTest.open();
		assertEquals("[Locks App, Mila Stone (off), Nora K (off), sunny_days (off), Theo Park (off)]", FeedSettingsTest.rows(feed).toString());
		// Checking another row turns the referrer off, and checking the referrer turns the others
		// off, so it is only ever on alone.
		click(feed, 2);
		assertEquals("[Locks App (off), Mila Stone (off), Nora K, sunny_days (off), Theo Park (off)]", FeedSettingsTest.rows(feed).toString());
		click(feed, 0);
		assertEquals("[Locks App, Mila Stone (off), Nora K (off), sunny_days (off), Theo Park (off)]", FeedSettingsTest.rows(feed).toString());
		// Finishing with the referrer alone keeps one_user at its id.
		feed.finish();
		assertEquals("105", Pref.getPrefString("one_user"));
	}

	@Test
	public void feedSettingsOfflineOfferOnlyToClose() {
		// With no active network the screen shows the connection dialog, and its positive button,
		// once the main looper runs, finishes the activity.
		shadowOf((ConnectivityManager) TestData.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FeedSettingsActivity feed = open(FeedSettingsActivity.class);
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(feed.getString(R.string.connection_text), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feed.isFinishing());
	}

	@Test
	public void shareRowsRateShareMailLikeAndFollow() {
		ShareActivity share = open(ShareActivity.class);
		// Row 0 opens rate-us; row 1 opens the sharer web page, or once the social app is
		// installed a share dialog aimed at that package and started for a result; row 2 a
		// message/rfc822 chooser or the no_emails toast; rows 3 and 4 open the page and profile
		// links.
		click(share, 0);
		assertEquals(RateusActivity.class.getName(), Host.started().getComponent().getClassName());
		click(share, 1);
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=http://www.app-site.example", Host.started().getDataString());
		TestData.installApp("com.facebook.katana");
		click(share, 1);
		Intent dialog = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", dialog.getPackage());
		assertEquals("www.app-site.example", dialog.getStringExtra(Intent.EXTRA_TEXT));
		click(share, 2);
		assertEquals("message/rfc822", chosen().getType());
		shadowOf(TestData.app()).checkActivities(true);
		click(share, 2);
		assertEquals(share.getString(R.string.no_emails), ShadowToast.getTextOfLatestToast());
		shadowOf(TestData.app()).checkActivities(false);
		click(share, 3);
		assertEquals("https://www.facebook.com/examplepage", Host.started().getDataString());
		click(share, 4);
		assertEquals("https://twitter.com/examplehandle", Host.started().getDataString());
	}

	@Test
	public void rateUsGoodOpensTheStoreAndBadAsksForFeedback() {
		RateusActivity rate = open(RateusActivity.class);
		// Good opens the store page for this package; bad opens a feedback mail whose subject ends
		// with the app version and starts nothing more; each finishes the screen.
		rate.findViewById(R.id.good).performClick();
		assertEquals("market://details?id=com.melvinor.locks4i", Host.started().getDataString());
		assertTrue(rate.isFinishing());

		rate = open(RateusActivity.class);
		rate.findViewById(R.id.bad).performClick();
		assertTrue(chosen().getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(version 1.0)"));
		assertTrue(rate.isFinishing());
		assertNull(Host.started());
	}
}
