/*
 * Blurs a bitmap with RenderScript's intrinsic blur and returns the result as a new bitmap with
 * the same size and config.
 */
package com.melvinor.locks4i;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class Blur {
	Bitmap BlurImage(Context context, Bitmap image, float BLUR_RADIUS) {
		RenderScript mScript = RenderScript.create(context);
		Allocation input = Allocation.createFromBitmap(mScript, image, 
				Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		// U8_4 means four 8-bit channels per pixel, so the input is expected in ARGB_8888 layout.
		ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(mScript, Element.U8_4(mScript));
		intrinsicBlur.setRadius(BLUR_RADIUS);
		intrinsicBlur.setInput(input);
		Bitmap bmpResult = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
		Allocation outAllocation = Allocation.createFromBitmap(mScript, bmpResult);
		intrinsicBlur.forEach(outAllocation);
		outAllocation.copyTo(bmpResult);
		// A fresh RenderScript context is created and destroyed on every call.
		mScript.destroy();
		return bmpResult;
	}
}
