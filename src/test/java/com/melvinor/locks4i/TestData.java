/*
 * Helpers that build feed JSON in the form Post.fromJSON reads, seed the prefs and image files the
 * app reads for a stored feed, and register installed apps with the package manager. Post ids and
 * usernames are built into every URL, so each post's image, link and profile URLs differ.
 */
package com.melvinor.locks4i;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvinor.locks4i.api.Post;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Builds feed pages in the API's JSON form and the stored files and prefs the app reads. */
public class TestData {
	/**
	 * Base of every image, link and profile URL the built posts carry.
	 */
	private static final String HOST = "http://cdn.test/";

	/**
	 * An image post with 1200 likes, no comments, a caption and a JSON null location; the full
	 * name is the username in upper case, and removing a key such as likes gives a post parsing
	 * stops at.
	 */
	static JSONObject post(String id, String userId, String username) throws Exception {
		JSONObject user = new JSONObject().put("id", userId).put("username", username)
				.put("profile_picture", HOST + username + ".jpg").put("full_name", username.toUpperCase());
		return new JSONObject().put("id", id).put("type", "image").put("link", HOST + "p/" + id).put("user", user)
				.put("likes", new JSONObject().put("count", 1200)).put("user_has_liked", false)
				.put("images", new JSONObject().put("standard_resolution", new JSONObject().put("url", HOST + id + ".jpg")))
				.put("comments", new JSONObject().put("count", 0).put("data", new JSONArray()))
				.put("caption", new JSONObject().put("text", "caption of " + id).put("created_time", "1400000000"))
				.put("location", JSONObject.NULL);
	}

	/**
	 * Meta code 200 always; pagination is added only for a non-null next URL, so a null one gives
	 * a page whose next URL reads as empty.
	 */
	static String page(String nextUrl, JSONObject... posts) throws Exception {
		JSONObject page = new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", new JSONArray());
		for (JSONObject p : posts) {
			page.getJSONArray("data").put(p);
		}
		if (nextUrl != null) {
			page.put("pagination", new JSONObject().put("next_url", nextUrl));
		}
		return page.toString();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs the user in and stores the pages as the feed window, with every file they name. */
	static void storeFeed(String... pages) throws Exception {
		// Pages are stored as feed_0 to feed_(n-1) with feed_count n, beside a token so the app
		// sees a signed-in user.
		Pref.setPrefString("access_token", "token-a");
		Pref.setPrefInt("feed_count", pages.length);
		for (int i = 0; i < pages.length; i++) {
			Pref.setPrefString("feed_" + i, pages[i]);
			// Parsing with true fills in each post's file names, and a small red, gray and blue
			// image is written at each so the screens find them.
			ArrayList<Post> posts = Post.fromJSON(pages[i], app(), true);
			for (Post p : posts) {
				writeImage(p.mFileName, Color.RED);
				writeImage(p.mBlurFileName, Color.GRAY);
				writeImage(p.mPhotoFileName, Color.BLUE);
			}
		}
	}

	/** Installs an app with a launcher activity, as the phone would have it. */
	static void installApp(String packageName) {
		// Registers an activity for the package's launcher intent, so queries for that intent
		// resolve to it.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	static void writeImage(String path, int color) throws Exception {
		// A solid 64x64 JPEG written to the given path, which must be writable.
		Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		FileOutputStream out = new FileOutputStream(path);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
