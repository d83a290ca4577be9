/*
 * Part of the android.support.v8.renderscript replacement (see RenderScript): a copy of a bitmap's
 * ARGB pixels that scripts read and write.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	public static final int USAGE_SCRIPT = 0x0001;

	public enum MipmapControl { MIPMAP_NONE }

	final int mWidth;
	final int mHeight;
	final int[] mPixels;

	private Allocation(Bitmap bitmap) {
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		mPixels = new int[mWidth * mHeight];
		bitmap.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
		return new Allocation(bitmap);
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
		return new Allocation(bitmap);
	}

	public void copyTo(Bitmap bitmap) {
		bitmap.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}
}
