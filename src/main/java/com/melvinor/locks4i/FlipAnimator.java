package com.melvinor.locks4i;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a front and a back view about the vertical axis through (centerX, centerY). Half way the
 * side that was showing is hidden and the other one shown. reverse() turns from the back to the
 * front.
 */
public class FlipAnimator extends Animation {
	private final View mFront;
	private final View mBack;
	private final float mCenterX;
	private final float mCenterY;
	private final Camera mCamera = new Camera();
	private boolean mForward = true;
	private boolean mSwapped = false;

	public FlipAnimator(View front, View back, float centerX, float centerY) {
		mFront = front;
		mBack = back;
		mCenterX = centerX;
		mCenterY = centerY;
		setDuration(500);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void reverse() {
		mForward = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0 to 90 degrees shows the old side edge-on; the second half turns the new side from -90
		// back to 0, so it is never drawn mirrored.
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			if (!mSwapped) {
				mSwapped = true;
				(mForward ? mFront : mBack).setVisibility(View.INVISIBLE);
				(mForward ? mBack : mFront).setVisibility(View.VISIBLE);
			}
		}
		if (!mForward) {
			degrees = -degrees;
		}
		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
