/*
 * Robolectric tests of app start-up, driven through a Host helper. They cover default preferences
 * and their survival across a restart, and the screen-off and boot receivers that launch
 * MainActivity. They also cover the install-referrer receiver, the keep-alive alarm, the rate-us
 * notification, and first-run tracking. Analytics hits are read back from ShadowLog entries under
 * one tag, so tests that assert hits rely on that logging. Each test builds its state through Pref
 * and then asserts on started intents, alarms, notifications or logged hits.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.melvinor.locks4i.api.GoogleAnatytics;
import com.melvinor.locks4i.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** App start, its receivers, the keep-alive alarm, the rate-us notification and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * JUnit creates a new test instance for each method, so every test gets a fresh Host.
	 */
	private final Host mHost = new Host();

	private static String today() {
		// Formats the date in the default time zone as the same string the app stores as
		// InstallDate, so the two compare as plain strings.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The hits the analytics stand-in has dispatched. */
	private static String hits() {
		// Joins each logged message on its own line, so contains() can find a single parameter and
		// a failing assertion prints every hit.
		StringBuilder hits = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3")) {
			hits.append(item.msg).append('\n');
		}
		return hits.toString();
	}

	private void setCallState(int state) {
		// Sets the call state reported by the shadow TelephonyManager, which the screen-off path
		// checks before locking.
		shadowOf((TelephonyManager) mHost.mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	@Test
	public void startSetsDefaultsOnceStartsTheServiceAndLocksOnScreenOff() {
		// Defaults already exist when the test starts; running onCreate again must keep a value
		// the user changed.
		assertTrue(Pref.getPrefBoolean("initialized"));
		assertTrue(Pref.getPrefBoolean("enable_24H"));
		Pref.setPrefBoolean("enable_24H", false);
		((App) mHost.mApp).onCreate();
		assertFalse(Pref.getPrefBoolean("enable_24H"));
		// Only the first entry returned by runStartedServices is checked here.
		assertEquals("[0]", mHost.runStartedServices().subList(0, 1).toString());

		// With LockScreen still unset, a screen-off starts no activity.
		mHost.mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(Host.started());
		Pref.setPrefBoolean("LockScreen", true);
		setCallState(TelephonyManager.CALL_STATE_RINGING);
		mHost.mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// A ringing phone also blocks the lock screen, even with LockScreen on.
		assertNull(Host.started());
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		mHost.mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent lock = Host.started();
		assertEquals(MainActivity.class.getName(), lock.getComponent().getClassName());
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an activity.
		assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void bootStartsTheServiceAndTheLockScreen() {
		// Drains the services started at app launch, so the next call shows only what the boot
		// broadcast started.
		mHost.runStartedServices();
		mHost.mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(Host.started());
		assertEquals("[0]", mHost.runStartedServices().toString());

		Pref.setPrefBoolean("LockScreen", true);
		mHost.mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent lock = Host.started();
		assertEquals(MainActivity.class.getName(), lock.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
		// Masking checks that all three flags are set while allowing any other flags.
		assertEquals(flags, lock.getFlags() & flags);
	}

	@Test
	public void installReferrerIsStoredWithTheDateAndTracked() {
		// A store install: the referrer comes before any screen has started the tracker.
		GoogleAnatytics.getInstance().onDestroy();
		// An empty referrer is not stored, but the install date is still recorded.
		mHost.mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
		// Runs the work the receiver queued on the main looper before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Pref.contains("referrer"));
		assertEquals(today(), Pref.getPrefString("InstallDate"));

		mHost.mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "locksapp"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("locksapp", Pref.getPrefString("referrer"));
		assertTrue(hits(), hits().contains("&ec=FirstRun"));
	}

	@Test
	public void keepAliveSchedulesTheUpdateAnHourAfterTheLastOne() throws Exception {
		Pref.setPrefLong("last_update", 1000000L);
		mHost.runStartedServices();
		Host.waitFor(() -> mHost.alarm(KeepAliveService.ACTION_UPDATE_CONTENT) != null);
		// One hour is 3600000 ms, so a last update at 1000000 is due at 4600000.
		assertEquals(1000000L + 3600000L, mHost.alarm(KeepAliveService.ACTION_UPDATE_CONTENT).triggerAtTime);
	}

	@Test
	public void theRateUsNotificationOpensRateUs() throws Exception {
		NotificationManager nm = (NotificationManager) mHost.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		mHost.start(KeepAliveService.ACTION_SEND_NOTIFICATION);
		Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(mHost.mApp.getString(R.string.rate_us_notification_title), n.tickerText);
		// The shadow gives back the Intent wrapped in the notification's PendingIntent.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RateusActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void firstRunIsRecordedOnceAndScreensAreTracked() {
		Pref.setPrefString("access_token", "token-a");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(today(), Pref.getPrefString("InstallDate"));
		assertTrue(hits(), hits().contains("&ec=FirstRun"));
		assertTrue(hits(), hits().contains("&cd=/lockscreen/page"));

		// Clears earlier hits so the next check only sees the second launch.
		ShadowLog.clear();
		// With an install date already stored, a launch keeps it and sends no FirstRun event.
		Pref.setPrefString("InstallDate", "2026-01-02");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("2026-01-02", Pref.getPrefString("InstallDate"));
		assertFalse(hits(), hits().contains("FirstRun"));
	}
}
