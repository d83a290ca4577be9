package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvinor.locks4i.ui.DummyActivity;
import com.melvinor.locks4i.ui.MainActivity;
import com.melvinor.locks4i.ui.SettingsActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every screen opens from its start with its layout and resources. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void lockScreenShowsTheStoredFeedAsPages() throws Exception {
		TestData.storeFeed(TestData.page(null, TestData.post("m1", "u1", "alice"), TestData.post("m2", "u2", "bob")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup common = (ViewGroup) main.findViewById(R.id.common);
		ViewPager pager = (ViewPager) common.getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		TextView name = (TextView) pager.findViewById(1000 + pager.getCurrentItem()).findViewById(R.id.name);
		assertTrue(name.getText().toString().matches("alice|bob"));
		assertEquals(ViewGroup.VISIBLE, common.getVisibility());
	}

	@Test
	public void splashOpensSignInAfterThreeSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void signInLoadsTheAuthorizePage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = (WebView) login.findViewById(R.id.loginwebview);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("oauth/authorize"));
	}

	@Test
	public void explainOkEndsWithResultOk() {
		ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class).setup().get();
		explain.findViewById(R.id.ok).performClick();
		assertTrue(explain.isFinishing());
		assertEquals(ExplainActivity.RESULT_OK, shadowOf(explain).getResultCode());
	}

	@Test
	public void preferenceScreensListTheirRows() {
		assertEquals(6, rows(SettingsActivity.class));
		assertEquals(5, rows(ShareActivity.class));
	}

	private int rows(Class<? extends PreferenceActivity> screen) {
		// An installed app always has its signing certificate; the share screen logs its hash.
		shadowOf(TestData.app().getPackageManager()).getInternalMutablePackageInfo(TestData.app().getPackageName())
				.signatures = new Signature[] { new Signature("0a0b0c") };
		PreferenceActivity activity = Robolectric.buildActivity(screen).setup().get();
		assertNotNull(activity.getActionBar());
		return activity.getPreferenceScreen().getPreferenceCount();
	}

	@Test
	public void feedSettingsOpensWithItsLoadingView() {
		ActivityController<FeedSettingsActivity> c = Robolectric.buildActivity(FeedSettingsActivity.class).setup();
		assertNotNull(c.get().findViewById(R.id.animationView));
	}

	@Test
	public void rateUsShowsItsTwoChoices() {
		RateusActivity rate = Robolectric.buildActivity(RateusActivity.class).setup().get();
		assertTrue(rate.findViewById(R.id.good).isShown());
		assertTrue(rate.findViewById(R.id.bad).isShown());
	}

	@Test
	public void dummyFinishesAtOnce() {
		DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, new Intent()).setup().get();
		assertTrue(dummy.isFinishing());
	}
}
