/*
 * Small working replacement for android.support.v8.renderscript, which no registry serves: the
 * script context, allocations that hold a bitmap's pixels, and an intrinsic blur computed in
 * plain Java. RenderScript itself only stands for the context the other classes are made with.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	public void destroy() {
	}
}
