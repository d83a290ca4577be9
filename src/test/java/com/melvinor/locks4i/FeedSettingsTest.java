package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceScreen;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Feed settings list every follow against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedSettingsTest extends WithApiServer {

	@Before
	public void setUp() throws Exception {
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
	}

	static FeedSettingsActivity open() throws Exception {
		FeedSettingsActivity settings = Robolectric.buildActivity(FeedSettingsActivity.class).setup().get();
		Host.waitFor(() -> settings.getPreferenceScreen() != null);
		return settings;
	}

	static List<String> rows(FeedSettingsActivity settings) {
		List<String> rows = new ArrayList<String>();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			FeedSettingsActivity.CustomCheckBoxPreference row = (FeedSettingsActivity.CustomCheckBoxPreference) screen.getPreference(i);
			rows.add(row.getTitle() + (row.isChecked() ? "" : " (off)"));
		}
		return rows;
	}

	@Test
	public void everyFollowIsARowWithTheBlacklistedOnesLast() throws Exception {
		Pref.setStringList("BlackList", Arrays.asList("102"));
		FeedSettingsActivity settings = open();
		assertEquals("[Mila Stone, Nora K, sunny_days, Theo Park (off)]", rows(settings).toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.top).getVisibility());
		assertTrue(settings.getFileStreamPath("mila.stone.jpg").exists());
		// Each row's photo replaces the default one once it has come.
		Host.waitFor(() -> settings.getPreferenceScreen().getPreference(3).getIcon() != settings.mDefaultUser);
	}
}
