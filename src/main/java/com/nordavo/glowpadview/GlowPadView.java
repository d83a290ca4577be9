/*
 * A ring of targets drawn around a central handle. The constructor reads the handle, ring, radius,
 * snap margin and the target array from attributes. onTouchEvent grabs the handle when a touch
 * lands near the centre; moveHandle then keeps the handle inside the ring and records which target
 * lies under the finger in mActiveTarget. onDraw reads mHandleX, mHandleY and mActiveTarget. On
 * release the listener is called with onReleased, then onTrigger if a target was active, then
 * onGrabbedStateChange(NO_HANDLE); reset follows, then onFinishFinalAnimation.
 */
package com.nordavo.glowpadview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * A handle in the middle of a ring of targets (targetDrawables). Dragging the handle onto a target
 * and letting go triggers that target. Target i sits at the angle i * 360 / count, counted
 * anticlockwise from the right; an empty slot (@null) is neither drawn nor triggered. Touches
 * above SetTopY pass on to the views beneath; SetCenterY moves the ring's centre, which is
 * otherwise the middle of the view.
 */
public class GlowPadView extends View {

	public interface OnTriggerListener {
		int NO_HANDLE = 0;
		int CENTER_HANDLE = 1;
		void onGrabbed(View v, int handle);
		void onReleased(View v, int handle);
		void onTrigger(View v, int target);
		void onGrabbedStateChange(View v, int handle);
		void onFinishFinalAnimation();
	}

	private final Drawable mHandle;
	private final Drawable mOuterRing;
	/**
	 * Added to the handle's radius when grabbing and to each target's radius when hit-testing,
	 * which widens both touch areas.
	 */
	private final float mSnapMargin;
	private float mOuterRadius;
	/**
	 * Runs parallel to mTargets. An empty slot holds 0 here and null in mTargets; with no target
	 * attribute both arrays stay empty.
	 */
	private int[] mTargetIds = new int[0];
	private Drawable[] mTargets = new Drawable[0];
	private OnTriggerListener mListener;
	private boolean mShowTargetsOnIdle = true;
	private boolean mDragging;
	/**
	 * The handle's offset from the ring centre, not an absolute position; (0, 0) draws it in the
	 * middle.
	 */
	private float mHandleX, mHandleY;
	private int mActiveTarget = -1;
	private int mTopY = 0;
	/**
	 * A negative value means the view's vertical middle is used; any value of 0 or more is used as
	 * the centre as given.
	 */
	private int mCenterY = -1;

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);
		mHandle = a.getDrawable(R.styleable.GlowPadView_handleDrawable);
		mOuterRing = a.getDrawable(R.styleable.GlowPadView_outerRingDrawable);
		mOuterRadius = a.getDimension(R.styleable.GlowPadView_outerRadius, 0);
		mSnapMargin = a.getDimension(R.styleable.GlowPadView_snapMargin, 0);
		final int targets = a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0);
		a.recycle();
		// Without an outerRadius attribute, a ring 400 pixels wide gives a radius of 200.
		if (mOuterRadius == 0 && mOuterRing != null) {
			mOuterRadius = mOuterRing.getIntrinsicWidth() / 2f;
		}
		if (targets != 0) {
			TypedArray array = getResources().obtainTypedArray(targets);
			mTargetIds = new int[array.length()];
			mTargets = new Drawable[array.length()];
			for (int i = 0; i < mTargetIds.length; i++) {
				mTargetIds[i] = array.getResourceId(i, 0);
				// mutate() gives each target its own drawable state, so the setAlpha calls in
				// onDraw don't affect other drawables loaded from the same resource.
				mTargets[i] = mTargetIds[i] == 0 ? null : getResources().getDrawable(mTargetIds[i]).mutate();
			}
			array.recycle();
		}
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mListener = listener;
	}

	public int getResourceIdForTarget(int index) {
		// Returns 0 for an empty slot; an index outside the array throws.
		return mTargetIds[index];
	}

	public void setShowTargetsOnIdle(boolean show) {
		mShowTargetsOnIdle = show;
		invalidate();
	}

	public void SetTopY(int y) {
		mTopY = y;
	}

	public void SetCenterY(int y) {
		mCenterY = y;
		invalidate();
	}

	/**
	 * Pulses the handle once as a hint to drag it. Does nothing while the handle is held.
	 */
	public void ping() {
		if (mDragging) {
			return;
		}
		// Grows to 1.2 times the size about the ring centre over 300 ms, then the single REVERSE
		// repeat shrinks it back, taking 600 ms in all.
		Animation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, centerX(), centerY());
		pulse.setDuration(300);
		pulse.setRepeatCount(1);
		pulse.setRepeatMode(Animation.REVERSE);
		pulse.setFillAfter(true);
		startAnimation(pulse);
	}

	/**
	 * Puts the handle back in the middle and drops any drag in progress.
	 */
	public void reset(boolean animate) {
		if (!animate) {
			// With animate true, a running animation such as the pulse is left to finish.
			clearAnimation();
		}
		mDragging = false;
		mActiveTarget = -1;
		mHandleX = 0;
		mHandleY = 0;
		invalidate();
	}

	private float centerX() {
		return getWidth() / 2f;
	}

	private float centerY() {
		return mCenterY >= 0 ? mCenterY : getHeight() / 2f;
	}

	private float targetX(int i) {
		// Angles run anticlockwise from the right. With 4 targets, i = 1 is 90 degrees, so targetX
		// is the centre x and targetY is centreY - R, which is the top, because screen y grows
		// downward. Callers only reach this inside loops over a non-empty mTargets, so the
		// division is never by zero.
		return centerX() + mOuterRadius * (float) Math.cos(2 * Math.PI * i / mTargets.length);
	}

	private float targetY(int i) {
		return centerY() - mOuterRadius * (float) Math.sin(2 * Math.PI * i / mTargets.length);
	}

	private static float radius(Drawable d) {
		// Uses the larger half-side, so the hit circle covers the whole drawable; a null drawable
		// has radius 0.
		return d == null ? 0 : Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()) / 2f;
	}

	private static void drawAt(Canvas canvas, Drawable d, float x, float y) {
		if (d != null) {
			// Integer halving: a drawable 41 pixels wide gets bounds 40 wide, centred on the
			// truncated x.
			final int w = d.getIntrinsicWidth() / 2;
			final int h = d.getIntrinsicHeight() / 2;
			d.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
			d.draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDragging || mShowTargetsOnIdle) {
			drawAt(canvas, mOuterRing, centerX(), centerY());
			for (int i = 0; i < mTargets.length; i++) {
				if (mTargets[i] != null) {
					// The target under the handle shows at full strength, the others dimmed.
					mTargets[i].setAlpha(i == mActiveTarget ? 255 : 128);
					drawAt(canvas, mTargets[i], targetX(i), targetY(i));
				}
			}
		}
		drawAt(canvas, mHandle, centerX() + mHandleX, centerY() + mHandleY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on ACTION_DOWN hands the whole gesture to the views beneath. A touch
			// further down but away from the handle still returns true, but starts no drag.
			if (y < mTopY) {
				return false;
			}
			if (Math.hypot(x - centerX(), y - centerY()) <= radius(mHandle) + mSnapMargin) {
				clearAnimation();
				mDragging = true;
				if (mListener != null) {
					mListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
					mListener.onGrabbedStateChange(this, OnTriggerListener.CENTER_HANDLE);
				}
				moveHandle(x, y);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				moveHandle(x, y);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled gesture passes -1, so it never triggers a target even if the finger
				// was over one.
				release(event.getActionMasked() == MotionEvent.ACTION_UP ? mActiveTarget : -1);
			}
			return true;
		}
		return true;
	}

	private void moveHandle(float x, float y) {
		float dx = x - centerX();
		float dy = y - centerY();
		final float distance = (float) Math.hypot(dx, dy);
		// The handle follows the finger but stays on or inside the ring.
		if (distance > mOuterRadius && distance > 0) {
			dx = dx * mOuterRadius / distance;
			dy = dy * mOuterRadius / distance;
		}
		mHandleX = dx;
		mHandleY = dy;
		mActiveTarget = -1;
		for (int i = 0; i < mTargets.length; i++) {
			// Tests the finger position, not the clamped handle position, so a target can be hit
			// from beyond the ring. The lowest matching index wins.
			if (mTargets[i] != null && Math.hypot(x - targetX(i), y - targetY(i)) <= radius(mTargets[i]) + mSnapMargin) {
				mActiveTarget = i;
				break;
			}
		}
		invalidate();
	}

	private void release(int target) {
		// Cleared before the callbacks so that a ping() called from inside them is not ignored.
		mDragging = false;
		if (mListener != null) {
			mListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
			if (target >= 0) {
				mListener.onTrigger(this, target);
			}
			mListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
		}
		reset(true);
		if (mListener != null) {
			mListener.onFinishFinalAnimation();
		}
	}
}
