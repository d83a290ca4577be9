/*
 * Part of the android.support.v8.renderscript replacement (see RenderScript): a Gaussian blur of
 * each ARGB channel, run as two one-dimensional passes with edge pixels repeated. The radius (0 to
 * 25) gives the kernel's half width and its sigma, 0.4 * radius + 0.6.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private float mRadius = 5f;
	private Allocation mInput;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25) {
			throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
		}
		mRadius = radius;
	}

	public void setInput(Allocation input) {
		mInput = input;
	}

	public void forEach(Allocation output) {
		final int w = mInput.mWidth;
		final int h = mInput.mHeight;
		final float[] kernel = kernel();
		final int[] rows = new int[w * h];
		pass(mInput.mPixels, rows, w, h, 1, w, kernel);
		pass(rows, output.mPixels, h, w, w, 1, kernel);
	}

	private float[] kernel() {
		final int half = (int) Math.ceil(mRadius);
		final double sigma = 0.4 * mRadius + 0.6;
		final float[] k = new float[2 * half + 1];
		float sum = 0;
		for (int i = -half; i <= half; i++) {
			k[i + half] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += k[i + half];
		}
		for (int i = 0; i < k.length; i++) {
			k[i] /= sum;
		}
		return k;
	}

	/**
	 * Blurs along one axis: each of the lines (count, stepping lineStep apart) has length cells,
	 * stepping step apart.
	 */
	private static void pass(int[] in, int[] out, int length, int lines, int step, int lineStep, float[] k) {
		final int half = k.length / 2;
		for (int line = 0; line < lines; line++) {
			final int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				float a = 0, r = 0, g = 0, b = 0;
				for (int j = -half; j <= half; j++) {
					final int p = in[base + Math.min(length - 1, Math.max(0, i + j)) * step];
					final float f = k[j + half];
					a += f * (p >>> 24);
					r += f * ((p >> 16) & 0xff);
					g += f * ((p >> 8) & 0xff);
					b += f * (p & 0xff);
				}
				out[base + i * step] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
			}
		}
	}
}
