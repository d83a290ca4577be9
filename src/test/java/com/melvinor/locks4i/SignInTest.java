/*
 * Robolectric test of first sign-in: the lock screen without a token opens sign-in, whose web view
 * loads the authorize page, and a redirect carrying a token stores it and then the profile. Host
 * drives the steps and reports whether a redirect was accepted.
 */
package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.melvinor.locks4i.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

/** The lock screen without a token goes through splash, sign-in and explain. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithApiServer {
	@Test
	public void signInStoresTheTokenAndProfileAndEndsOk() throws Exception {
		Host host = new Host();
		host.runStartedServices();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LoginActivity login = host.openSignIn(main);
		assertTrue(shadowOf((WebView) login.findViewById(R.id.loginwebview)).getLastLoadedUrl().contains("oauth/authorize"));

		// A redirect with an error is refused and stores nothing; the token comes in the URL
		// fragment.
		assertFalse(host.redirect("http://redirect.example/?error=access_denied"));
		assertFalse(Pref.contains("access_token"));
		assertTrue(host.redirect("http://redirect.example/#access_token=token-mila"));
		assertEquals("token-mila", Pref.getPrefString("access_token"));
		// The profile is stored after the token, so the test waits for user_id before reading it.
		Host.waitFor(() -> Pref.contains("user_id"));
		assertEquals("mila.stone", Pref.getPrefString("user"));
		assertEquals("Mila Stone", Pref.getPrefString("user_fullname"));
		assertEquals("101", Pref.getPrefString("user_id"));
		assertTrue(Pref.getPrefString("user_profile").endsWith("/images/mila.stone.jpg"));
		// The rate-us notification is due a day after sign-in.
		ShadowAlarmManager.ScheduledAlarm alarm = host.alarm(KeepAliveService.ACTION_SEND_NOTIFICATION);
		// 86400000 ms is 24 hours; a minute's slack covers the time the test takes.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 86400000L) < 60000);

		// Back on the explanation shows the authorize page again.
		IntentForResult toExplain = shadowOf(login).peekNextStartedActivityForResult();
		assertEquals(ExplainActivity.class.getName(), toExplain.intent.getComponent().getClassName());
		// A cancelled result from the explanation reloads the web view once.
		shadowOf(login).receiveResult(toExplain.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, shadowOf((WebView) login.findViewById(R.id.loginwebview)).getReloadInvocations());

		// OK on the explanation finishes sign-in and the splash, the splash with RESULT_OK.
		host.pressExplainOk();
		assertTrue(login.isFinishing());
		assertTrue(host.mSplash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host.mSplash).getResultCode());
		// Signed in, the lock screen stays and asks for the first page of the feed.
		assertFalse(main.get().isFinishing());
		assertEquals(KeepAliveService.ACTION_UPDATE_NEXT_CONTENT, shadowOf(host.mApp).getNextStartedService().getIntExtra(KeepAliveService.ACTION, -1));
	}
}
