package com.melvinor.locks4i;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.GetGIFShareImage;
import com.melvinor.locks4i.ui.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

import photoapi.PhotoApiServer;

/**
 * Plays what Android does beyond Robolectric: keeps the one KeepAliveService the app talks to,
 * runs the service intents the app starts, fires its alarms, and waits on the main looper for
 * work that runs on other threads. Also starts the API stand-in and points the app at it.
 */
public class Host {
	final Application mApp = RuntimeEnvironment.getApplication();
	final KeepAliveService mService = Robolectric.buildService(KeepAliveService.class).create().get();
	private int mStartId;
	private ActivityController<MainActivity> mMain;
	SplashActivity mSplash;
	LoginActivity mLogin;
	private IntentForResult mToSplash;
	private IntentForResult mToLogin;

	static PhotoApiServer startServer() throws Exception {
		PhotoApiServer server = PhotoApiServer.start(new File("stubs/photoapi/seed.json"));
		GetGIFList.API_URL = server.url() + "/v1";
		GetGIFShareImage.SERVICE_URL = server.url() + "/services/gifToPng";
		GetGIFShareImage.RESULT_URL = server.url() + "/cdn/";
		return server;
	}

	/** Points the app's API requests at a server on 127.0.0.1 that answers each with the body. */
	static HttpServer serveApi(String body) throws Exception {
		byte[] bytes = body.getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		GetGIFList.API_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
		return server;
	}

	/** Signs the seed user in as the sign-in screen leaves it. */
	static void signIn(String token, String userId, String user, String fullName) {
		Pref.setPrefString("access_token", token);
		Pref.setPrefString("user_id", userId);
		Pref.setPrefString("user", user);
		Pref.setPrefString("user_fullname", fullName);
		Pref.setPrefString("user_profile", GetGIFList.API_URL.replace("/v1", "/images/") + user + ".jpg");
	}

	/** The lock screen without a token asks for the splash, which opens sign-in after 3 s. */
	LoginActivity openSignIn(ActivityController<MainActivity> main) {
		mMain = main;
		mToSplash = shadowOf(main.get()).getNextStartedActivityForResult();
		main.pause();
		mSplash = Robolectric.buildActivity(SplashActivity.class, mToSplash.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		mToLogin = shadowOf(mSplash).getNextStartedActivityForResult();
		mLogin = Robolectric.buildActivity(LoginActivity.class, mToLogin.intent).setup().get();
		return mLogin;
	}

	/** The sign-in page's WebView is sent to the URL; its client says whether it takes it over. */
	boolean redirect(String url) {
		WebView web = (WebView) mLogin.findViewById(R.id.loginwebview);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** OK on the explanation: each result goes back down to the lock screen, which resumes. */
	void pressExplainOk() {
		IntentForResult toExplain = shadowOf(mLogin).getNextStartedActivityForResult();
		ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class, toExplain.intent).setup().get();
		explain.findViewById(R.id.ok).performClick();
		shadowOf(mLogin).receiveResult(toExplain.intent, shadowOf(explain).getResultCode(), null);
		shadowOf(mSplash).receiveResult(mToLogin.intent, shadowOf(mLogin).getResultCode(), null);
		shadowOf(mMain.get()).receiveResult(mToSplash.intent, shadowOf(mSplash).getResultCode(), null);
		mMain.resume();
	}

	void send(Intent intent) {
		mService.onStartCommand(intent, 0, ++mStartId);
	}

	void start(int action) {
		send(new Intent(mApp, KeepAliveService.class).putExtra(KeepAliveService.ACTION, action));
	}

	/** Runs the service intents the app has started since the last call; gives their actions. */
	List<Integer> runStartedServices() {
		List<Integer> actions = new ArrayList<Integer>();
		for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
			actions.add(i.getIntExtra(KeepAliveService.ACTION, 0));
			send(i);
		}
		return actions;
	}

	/** The alarm the app has set for the service action, or null. */
	ShadowAlarmManager.ScheduledAlarm alarm(int action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getIntExtra(KeepAliveService.ACTION, -1) == action) {
				return a;
			}
		}
		return null;
	}

	/** The broadcasts the app has sent that carry the extra. */
	int broadcasts(String extra) {
		int n = 0;
		for (Intent i : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
			n += i.hasExtra(extra) ? 1 : 0;
		}
		return n;
	}

	/** A finger put down at one point, moved to another and lifted. */
	static void drag(View v, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The next activity the app has started, once the main looper has run. */
	static Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForBroadcast(String extra) throws Exception {
		waitFor(() -> broadcasts(extra) > 0);
	}
}
