/*
 * A two-ended slide control: each end has a Slider (tab, target, hint), and both are laid out once
 * and then moved only by offsets while a finger drags. On ACTION_DOWN, onTouchEvent picks the tab
 * under x and records it in mGrabbed and mDownX. On ACTION_MOVE it shifts that tab by the clamped
 * distance held in mOffset and fires onTrigger once the tab's centre crosses the threshold.
 * release() undoes the offset and clears mGrabbed, so grabbed() and release() are only valid while
 * a tab is held. The listener hears onGrabbedStateChange on grab and on release, and onTrigger
 * only after the release.
 */
package com.melvinor.locks4i.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Two tabs at the ends of a bar. A tab is grabbed and dragged towards the other end; once its
 * centre passes two thirds of the width the tab triggers: LEFT_HANDLE for the left tab,
 * RIGHT_HANDLE for the right one. While a tab is held its bar, hint and target show.
 */
public class SlidingTab extends ViewGroup {
	public static final int NO_HANDLE = 0;
	public static final int LEFT_HANDLE = 1;
	public static final int RIGHT_HANDLE = 2;

	public interface OnTriggerListener {
		void onTrigger(View v, int whichHandle);
		void onGrabbedStateChange(View v, int grabbedState);
	}

	/**
	 * Children are added in the order target, hint, tab, and ViewGroup draws in that order, so the
	 * tab is drawn over its own target and hint. mRight's views come after mLeft's because mRight
	 * is built second.
	 */
	private class Slider {
		final ImageView tab;
		final ImageView target;
		final TextView hint;
		/**
		 * Both background ids are kept so setGrabbed can swap between them; they are 0 until
		 * setResources has run.
		 */
		int tabResId;
		int barResId;

		Slider() {
			tab = new ImageView(getContext());
			target = new ImageView(getContext());
			hint = new TextView(getContext());
			hint.setTextColor(0xffffffff);
			target.setVisibility(INVISIBLE);
			hint.setVisibility(INVISIBLE);
			addView(target);
			addView(hint);
			addView(tab);
		}

		void setResources(int iconId, int targetId, int barId, int tabId) {
			tab.setImageResource(iconId);
			tab.setBackgroundResource(tabId);
			target.setImageResource(targetId);
			tabResId = tabId;
			barResId = barId;
		}

		void setGrabbed(boolean grabbed) {
			tab.setBackgroundResource(grabbed ? barResId : tabResId);
			target.setVisibility(grabbed ? VISIBLE : INVISIBLE);
			hint.setVisibility(grabbed ? VISIBLE : INVISIBLE);
		}
	}

	private final Slider mLeft;
	private final Slider mRight;
	private OnTriggerListener mListener;
	/**
	 * Any value other than LEFT_HANDLE makes grabbed() return mRight, so code checks for NO_HANDLE
	 * before calling grabbed().
	 */
	private int mGrabbed = NO_HANDLE;
	private float mDownX;
	/**
	 * The grabbed tab's current shift from its laid-out position. offsetLeftAndRight is
	 * cumulative, so moves are applied as differences from this value and release() subtracts it.
	 */
	private int mOffset;

	public SlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLeft = new Slider();
		mRight = new Slider();
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mListener = listener;
	}

	public void setLeftTabResources(int iconId, int targetId, int barId, int tabId) {
		mLeft.setResources(iconId, targetId, barId, tabId);
		requestLayout();
	}

	public void setRightTabResources(int iconId, int targetId, int barId, int tabId) {
		mRight.setResources(iconId, targetId, barId, tabId);
		requestLayout();
	}

	public void setLeftHintText(int resId) {
		mLeft.hint.setText(resId);
	}

	public void setRightHintText(int resId) {
		mRight.hint.setText(resId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured at their natural size, with no limit. The bar's own size comes
		// from the parent's spec through getDefaultSize.
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		// Tabs sit at the two ends; each one's target waits at the opposite end, its hint in the
		// middle.
		place(mLeft.tab, 0, height);
		place(mRight.tab, width - mRight.tab.getMeasuredWidth(), height);
		place(mLeft.target, width - mLeft.target.getMeasuredWidth(), height);
		place(mRight.target, 0, height);
		place(mLeft.hint, (width - mLeft.hint.getMeasuredWidth()) / 2, height);
		place(mRight.hint, (width - mRight.hint.getMeasuredWidth()) / 2, height);
	}

	private void place(View v, int left, int height) {
		// Centres the child vertically; with height 100 and a 40-pixel child, top is 30.
		final int top = (height - v.getMeasuredHeight()) / 2;
		v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only x is tested, and the left tab is tested first, so if the two tabs overlap the
			// left one wins.
			mGrabbed = hit(mLeft.tab, x) ? LEFT_HANDLE : hit(mRight.tab, x) ? RIGHT_HANDLE : NO_HANDLE;
			if (mGrabbed == NO_HANDLE) {
				// Returning false on ACTION_DOWN means the rest of this gesture is not delivered
				// to this view.
				return false;
			}
			mDownX = x;
			grabbed().setGrabbed(true);
			notifyGrabbedState();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mGrabbed == NO_HANDLE) {
				return false;
			}
			final ImageView tab = grabbed().tab;
			// The left tab can only move right and the right tab only left. For example, a
			// left-tab drag from x=10 back to x=4 gives max(0, -6) = 0, so the tab stays put.
			final int dx = (int) (mGrabbed == LEFT_HANDLE ? Math.max(0, x - mDownX) : Math.min(0, x - mDownX));
			// Moves the tab by the change since the last event. If mOffset was 30 and dx is now
			// 50, the tab moves another 20.
			tab.offsetLeftAndRight(dx - mOffset);
			mOffset = dx;
			invalidate();
			final float center = tab.getLeft() + tab.getWidth() / 2f;
			// With a width of 300, the left tab triggers when its centre passes 200, and the right
			// tab when its centre drops below 100.
			final boolean past = mGrabbed == LEFT_HANDLE ? center > getWidth() * 2 / 3f : center < getWidth() / 3f;
			if (past) {
				// The handle is saved first because release() resets mGrabbed. The listener
				// therefore gets onGrabbedStateChange(NO_HANDLE) before onTrigger.
				final int which = mGrabbed;
				release();
				if (mListener != null) {
					mListener.onTrigger(this, which);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mGrabbed != NO_HANDLE) {
				release();
			}
			return true;
		}
		return mGrabbed != NO_HANDLE;
	}

	private boolean hit(View tab, float x) {
		return x >= tab.getLeft() && x <= tab.getRight();
	}

	private Slider grabbed() {
		return mGrabbed == LEFT_HANDLE ? mLeft : mRight;
	}

	private void release() {
		// Must run before mGrabbed is cleared, since grabbed() picks the slider from it. The tab
		// snaps back to its laid-out place.
		grabbed().tab.offsetLeftAndRight(-mOffset);
		mOffset = 0;
		invalidate();
		grabbed().setGrabbed(false);
		mGrabbed = NO_HANDLE;
		notifyGrabbedState();
	}

	private void notifyGrabbedState() {
		if (mListener != null) {
			mListener.onGrabbedStateChange(this, mGrabbed);
		}
	}
}
