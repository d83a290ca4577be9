package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;

import com.melvinor.locks4i.ui.SlidingTab;
import com.nordavo.glowpadview.GlowPadView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lock screen's own widgets: glow pad, sliding tab, flip and blur. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> mTriggered = new ArrayList<Integer>();

	static void drag(View v, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	static void layout(View v, int width, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
	}

	@Test
	public void glowPadDragOntoTheCameraTargetTriggersIt() {
		final GlowPadView pad = (GlowPadView) mActivity.getLayoutInflater().inflate(R.layout.activity_main, null)
				.findViewById(R.id.glow_pad_view);
		layout(pad, 480, 800);
		pad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
			public void onGrabbed(View v, int handle) {}
			public void onReleased(View v, int handle) {}
			public void onTrigger(View v, int target) {
				mTriggered.add(pad.getResourceIdForTarget(target));
			}
			public void onGrabbedStateChange(View v, int handle) {}
			public void onFinishFinalAnimation() {}
		});
		// Targets sit on the 110dp ring, the camera second at 120 degrees.
		double r = 110 * mActivity.getResources().getDisplayMetrics().density;
		drag(pad, 240, 400, (float) (240 + r * Math.cos(Math.toRadians(120))), (float) (400 - r * Math.sin(Math.toRadians(120))));
		// A drag that stops between targets, and one that starts off the handle, trigger nothing.
		drag(pad, 240, 400, 240, 400 + (float) r / 2);
		drag(pad, 20, 20, 350, 400);
		assertEquals(1, mTriggered.size());
		assertEquals(R.drawable.ic_item_camera, (int) mTriggered.get(0));
	}

	@Test
	public void slidingTabTriggersTheSideThatIsSlidAcross() {
		SlidingTab tab = new SlidingTab(mActivity);
		tab.setLeftTabResources(R.drawable.ic_jog_dial_unlock, R.drawable.jog_tab_target_green,
				R.drawable.jog_tab_bar_left_answer, R.drawable.jog_tab_left_answer);
		tab.setRightTabResources(R.drawable.ic_jog_dial_sound_on, R.drawable.jog_tab_target_gray,
				R.drawable.jog_tab_bar_right_decline, R.drawable.jog_tab_right_decline);
		tab.setOnTriggerListener(new SlidingTab.OnTriggerListener() {
			public void onTrigger(View v, int whichHandle) {
				mTriggered.add(whichHandle);
			}
			public void onGrabbedStateChange(View v, int grabbedState) {}
		});
		layout(tab, 480, 64);
		drag(tab, 20, 32, 200, 32);
		drag(tab, 20, 32, 460, 32);
		drag(tab, 460, 32, 20, 32);
		assertEquals("[1, 2]", mTriggered.toString());
	}

	@Test
	public void flipShowsTheBackAndReverseTheFront() {
		View front = new View(mActivity);
		View back = new View(mActivity);
		back.setVisibility(View.INVISIBLE);
		flip(new FlipAnimator(front, back, 50, 50));
		assertEquals(View.INVISIBLE, front.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		FlipAnimator reverse = new FlipAnimator(front, back, 50, 50);
		reverse.reverse();
		flip(reverse);
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(View.INVISIBLE, back.getVisibility());
	}

	private static void flip(FlipAnimator animator) {
		animator.setStartTime(0);
		animator.getTransformation(animator.getDuration() / 4, new Transformation());
		animator.getTransformation(animator.getDuration(), new Transformation());
	}

	@Test
	public void blurSpreadsAnEdgeByTheRadius() {
		Bitmap image = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		for (int x = 50; x < 100; x++) {
			for (int y = 0; y < 20; y++) {
				image.setPixel(x, y, Color.WHITE);
			}
		}
		Bitmap blurred = new Blur().BlurImage(mActivity, image, 10f);
		int edge = Color.red(blurred.getPixel(49, 10));
		assertTrue("edge " + edge, edge > 60 && edge < 195);
		assertEquals(Color.BLACK, blurred.getPixel(5, 10));
		assertEquals(Color.WHITE, blurred.getPixel(95, 10));
		assertEquals(Color.WHITE, image.getPixel(50, 10));
	}
}
