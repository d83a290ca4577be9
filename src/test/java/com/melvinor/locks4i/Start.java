/*
 * Runs the app once under Robolectric with native graphics on a 360x640 dp screen, printing each
 * step: start the API server, sign in through the lock screen, run the services started since,
 * walk the feed pager, then touch the glow pad and save a screenshot. The second
 * runStartedServices call runs what sign-in started, which is how the feed gets fetched.
 */
package com.melvinor.locks4i;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvinor.locks4i.ui.MainActivity;
import com.nordavo.glowpadview.GlowPadView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import photoapi.PhotoApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the app under Robolectric against the API stand-in and its seed data, met
 * the way a user meets it. Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		PhotoApiServer server = Host.startServer();
		System.out.println("API stand-in at " + server.url() + "; App created");
		Host host = new Host();
		host.runStartedServices();

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("No token: the lock screen opens the splash, then sign-in");
		host.openSignIn(main);
		host.redirect("http://redirect.example/#access_token=token-mila");
		Host.waitFor(() -> Pref.contains("user_id"));
		System.out.println("Signed in as " + Pref.getPrefString("user_fullname") + "; OK on the explanation");
		host.pressExplainOk();
		host.runStartedServices();
		// The pager is the first child of the common container; the wait ends once its adapter
		// holds more than one page.
		ViewPager pager = (ViewPager) ((ViewGroup) main.get().findViewById(R.id.common)).getChildAt(0);
		Host.waitFor(() -> pager.getAdapter().getCount() > 1);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Selecting without smooth scrolling and idling the main looper lets that index's page
			// be built before it is looked up.
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			// Pages carry the id 1000 plus their index; a position with no such view is printed as
			// the loading page.
			View page = pager.findViewById(1000 + i);
			if (page == null) {
				System.out.println("page " + (i + 1) + ": loading the next page");
				continue;
			}
			TextView location = (TextView) page.findViewById(R.id.location);
			System.out.println("page " + (i + 1) + ": " + text(page, R.id.name) + " | likes " + text(page, R.id.likes)
					+ "| comments " + text(page, R.id.comments_count) + "| " + text(page, R.id.comment)
					+ (location == null ? "" : " | at " + location.getText()));
		}
		// The first page is shown again before the screenshot.
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();

		// A finger on the glow pad's handle shows its ring and targets.
		GlowPadView pad = (GlowPadView) main.get().findViewById(R.id.glow_pad_view);
		// The handle sits at the pad's horizontal center and its private mCenterY, read by
		// reflection; a down event with no up keeps the ring and targets drawn.
		int centerY = ReflectionHelpers.getField(pad, "mCenterY");
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, centerY, 0));
		System.out.println("Holding the unlock handle");

		View screen = main.get().getWindow().getDecorView();
		// Draws the decor view into a bitmap of its size and writes it as PNG under target.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/lockscreen.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		// Stopped by hand, since this class does not extend WithApiServer.
		server.stop();
	}

	/**
	 * Reads a TextView's text on the page; a missing view throws.
	 */
	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}
