/*
 * Part of the android.support.v8.renderscript replacement (see RenderScript): the element type of
 * an allocation. Only four unsigned bytes per cell (ARGB pixels) is used.
 */
package android.support.v8.renderscript;

public class Element {

	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
