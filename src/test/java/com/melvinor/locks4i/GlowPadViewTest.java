package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.nordavo.glowpadview.GlowPadView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The glow pad triggers only a drag that starts on the handle and ends on a target, not an empty slot. */
@RunWith(RobolectricTestRunner.class)
public class GlowPadViewTest {

	@Test
	public void dragsThatMissATargetOrTheHandleTriggerNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GlowPadView pad = (GlowPadView) activity.getLayoutInflater().inflate(R.layout.activity_main, null)
				.findViewById(R.id.glow_pad_view);
		pad.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pad.layout(0, 0, 480, 800);
		final List<String> events = new ArrayList<String>();
		pad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
			public void onGrabbed(View v, int handle) {
				events.add("grabbed");
			}
			public void onReleased(View v, int handle) {
				events.add("released");
			}
			public void onTrigger(View v, int target) {
				events.add("trigger " + target);
			}
			public void onGrabbedStateChange(View v, int handle) {}
			public void onFinishFinalAnimation() {}
		});
		// Targets sit on the 110dp ring around the middle; this drag ends on the empty slot below.
		float r = 110 * activity.getResources().getDisplayMetrics().density;
		Host.drag(pad, 240, 400, 240, 400 + r);
		Host.drag(pad, 20, 20, 240 + r, 400);
		assertEquals("[grabbed, released]", events.toString());
	}
}
