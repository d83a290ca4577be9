/*
 * Stand-in for the photo network's API (the app's https://api.instagram.com/v1/...) and for the
 * image-to-PNG service (http://api.example/services/gifToPng, results under http://cdn.example/),
 * neither of which can be had here. One small HTTP server on 127.0.0.1 at an ephemeral port, its
 * state in memory, seeded from seed.json beside this file: users with their tokens and follows,
 * posts (image or video, caption, location, comments, likes), and the images it makes from their
 * colours. It answers the requests the app makes, pages long lists with pagination.next_url,
 * refuses an unknown access token with HTTP 400 and meta.code 400, and changes its state on like,
 * unlike, comment and follow. Paths: /v1/... (API), /images/<name>.jpg, /services/gifToPng and
 * /cdn/<id>.png.
 */
package photoapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle merges the query string and, for POST, the form body into one parameter map, with the
 * body winning on a clash, then routes by path; any thrown exception becomes a 500 carrying its
 * text. The API routes run under the server's lock, which also covers image lookups and new PNG
 * ids, so likes, comments and follows stay consistent across the pool's threads. List routes build
 * their whole list and pass it to page, which slices it from the cursor. One counter, mNextId,
 * numbers both new comments and stored PNGs.
 */
public class PhotoApiServer implements HttpHandler {
	private final HttpServer mServer;
	private final int mPageSize;
	private final int mCommentPageSize;
	private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, Set<String>> mFollows = new HashMap<String, Set<String>>();
	/** Posts newest first; each keeps its likers and comments (oldest first) as in the seed. */
	private final List<JSONObject> mPosts = new ArrayList<JSONObject>();
	private final Map<String, byte[]> mPngs = new HashMap<String, byte[]>();
	private int mNextId = 1000;

	public static PhotoApiServer start(File seed) throws Exception {
		return new PhotoApiServer(new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8")));
	}

	private PhotoApiServer(JSONObject seed) throws Exception {
		System.setProperty("java.awt.headless", "true");
		mPageSize = seed.getInt("page_size");
		mCommentPageSize = seed.getInt("comment_page_size");
		final long now = System.currentTimeMillis() / 1000;
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			mUsers.put(u.getString("id"), u);
			if (u.has("token")) {
				mTokens.put(u.getString("token"), u.getString("id"));
			}
			Set<String> follows = new LinkedHashSet<String>();
			for (int j = 0; j < u.getJSONArray("follows").length(); j++) {
				follows.add(u.getJSONArray("follows").getString(j));
			}
			mFollows.put(u.getString("id"), follows);
		}
		JSONArray posts = seed.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			p.put("created_time", Long.toString(now - p.getLong("ago")));
			JSONArray comments = p.getJSONArray("comments");
			for (int j = 0; j < comments.length(); j++) {
				JSONObject c = comments.getJSONObject(j);
				c.put("created_time", Long.toString(now - c.getLong("ago")));
			}
			mPosts.add(p);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			final String path = ex.getRequestURI().getPath();
			final Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				params.putAll(form(new String(read(ex.getRequestBody()), "UTF-8")));
			}
			if (path.startsWith("/v1/")) {
				api(ex, ex.getRequestMethod(), path, params);
			} else if (path.startsWith("/images/")) {
				image(ex, path.substring(8).replace(".jpg", ""));
			} else if (path.equals("/services/gifToPng")) {
				toPng(ex, params.get("url"));
			} else if (path.startsWith("/cdn/") && mPngs.containsKey(path.substring(5).replace(".png", ""))) {
				send(ex, 200, "image/png", mPngs.get(path.substring(5).replace(".png", "")));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private synchronized void api(HttpExchange ex, String method, String path, Map<String, String> params) throws Exception {
		final String token = params.get("access_token");
		final String me = mTokens.get(token);
		if (me == null) {
			JSONObject meta = new JSONObject().put("code", 400).put("error_type", "OAuthAccessTokenException")
					.put("error_message", "The access_token provided is invalid.");
			json(ex, 400, new JSONObject().put("meta", meta));
			return;
		}
		// e.g. /v1/users/self/feed gives ["users", "self", "feed"]
		final String[] p = path.substring(4).split("/");
		final String id = p.length > 1 ? p[1].replace("self", me) : null;
		Object data = null;
		if (p[0].equals("users") && p.length == 2 && mUsers.containsKey(id)) {
			data = user(id);
		} else if (path.endsWith("/users/self/feed")) {
			List<Object> feed = new ArrayList<Object>();
			for (JSONObject post : mPosts) {
				if (post.getString("user").equals(me) || mFollows.get(me).contains(post.getString("user"))) {
					feed.add(post(post, me));
				}
			}
			page(ex, path, token, params, feed, mPageSize);
			return;
		} else if (path.endsWith("/media/recent") && mUsers.containsKey(id)) {
			List<Object> recent = new ArrayList<Object>();
			for (JSONObject post : mPosts) {
				if (post.getString("user").equals(id)) {
					recent.add(post(post, me));
				}
			}
			page(ex, path, token, params, recent, mPageSize);
			return;
		} else if (path.endsWith("/users/search")) {
			JSONArray found = new JSONArray();
			for (String u : mUsers.keySet()) {
				if (mUsers.get(u).getString("username").contains(params.get("q"))) {
					found.put(user(u));
				}
			}
			data = found;
		} else if (path.endsWith("/relationship") && mUsers.containsKey(id) && "POST".equals(method)) {
			// Only action=follow changes state here, while the current status is still answered
			// for any other action; Instagram's API also accepts unfollow and other actions.
			if ("follow".equals(params.get("action"))) {
				mFollows.get(me).add(id);
			}
			data = new JSONObject().put("outgoing_status", mFollows.get(me).contains(id) ? "follows" : "none");
		} else if (path.endsWith("/users/self/follows")) {
			List<Object> follows = new ArrayList<Object>();
			for (String u : mFollows.get(me)) {
				follows.add(user(u));
			}
			page(ex, path, token, params, follows, mPageSize);
			return;
		} else if (p[0].equals("media") && p.length == 3 && find(p[1]) != null) {
			JSONObject post = find(p[1]);
			if (p[2].equals("comments") && "GET".equals(method)) {
				List<Object> comments = new ArrayList<Object>();
				for (int i = post.getJSONArray("comments").length() - 1; i >= 0; i--) {
					comments.add(comment(post.getJSONArray("comments").getJSONObject(i)));
				}
				page(ex, path, token, params, comments, mCommentPageSize);
				return;
			} else if (p[2].equals("comments") && "POST".equals(method) && params.containsKey("TEXT")) {
				JSONObject c = new JSONObject().put("id", Integer.toString(mNextId++)).put("from", me)
						.put("text", params.get("TEXT")).put("created_time", Long.toString(System.currentTimeMillis() / 1000));
				post.getJSONArray("comments").put(c);
				data = comment(c);
			} else if (p[2].equals("likes") && ("POST".equals(method) || "DELETE".equals(method))) {
				JSONArray likers = new JSONArray();
				for (int i = 0; i < post.getJSONArray("likers").length(); i++) {
					if (!post.getJSONArray("likers").getString(i).equals(me)) {
						likers.put(post.getJSONArray("likers").getString(i));
					}
				}
				if ("POST".equals(method)) {
					likers.put(me);
				}
				post.put("likers", likers);
				data = JSONObject.NULL;
			}
		}
		if (data == null) {
			JSONObject meta = new JSONObject().put("code", 400).put("error_type", "APINotFoundError")
					.put("error_message", "this request does not exist");
			json(ex, 400, new JSONObject().put("meta", meta));
			return;
		}
		json(ex, 200, new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data));
	}

	/** Answers one page of items from the cursor on, with the next page's URL while items remain. */
	private void page(HttpExchange ex, String path, String token, Map<String, String> params, List<Object> items, int size) throws Exception {
		final int from = params.containsKey("cursor") ? Integer.parseInt(params.get("cursor")) : 0;
		JSONArray data = new JSONArray();
		for (int i = from; i < Math.min(items.size(), from + size); i++) {
			data.put(items.get(i));
		}
		JSONObject pagination = new JSONObject();
		if (from + size < items.size()) {
			pagination.put("next_url", url() + path + "?access_token=" + URLEncoder.encode(token, "UTF-8") + "&cursor=" + (from + size));
		}
		json(ex, 200, new JSONObject().put("meta", new JSONObject().put("code", 200)).put("pagination", pagination).put("data", data));
	}

	private JSONObject find(String postId) throws Exception {
		for (JSONObject post : mPosts) {
			if (post.getString("id").equals(postId)) {
				return post;
			}
		}
		return null;
	}

	private JSONObject user(String id) throws Exception {
		JSONObject u = mUsers.get(id);
		return new JSONObject().put("id", id).put("username", u.getString("username"))
				.put("full_name", u.getString("full_name")).put("profile_picture", url() + "/images/" + u.getString("username") + ".jpg");
	}

	private JSONObject comment(JSONObject c) throws Exception {
		return new JSONObject().put("id", c.getString("id")).put("text", c.getString("text"))
				.put("created_time", c.getString("created_time")).put("from", user(c.getString("from")));
	}

	/** A post as the viewer sees it: likes counted with the seed's extra likes, two newest comments. */
	private JSONObject post(JSONObject p, String viewer) throws Exception {
		final String id = p.getString("id");
		final JSONArray likers = p.getJSONArray("likers");
		boolean liked = false;
		for (int i = 0; i < likers.length(); i++) {
			liked |= likers.getString(i).equals(viewer);
		}
		final JSONArray all = p.getJSONArray("comments");
		JSONArray recent = new JSONArray();
		for (int i = Math.max(0, all.length() - 2); i < all.length(); i++) {
			recent.put(comment(all.getJSONObject(i)));
		}
		// Only standard_resolution is given, always 320 by 320, where Instagram's media objects
		// also carry low_resolution and thumbnail entries.
		JSONObject image = new JSONObject().put("url", url() + "/images/" + id + ".jpg").put("width", 320).put("height", 320);
		JSONObject post = new JSONObject().put("id", id).put("type", p.getString("type"))
				.put("link", url() + "/p/" + id).put("created_time", p.getString("created_time"))
				.put("user", user(p.getString("user")))
				.put("likes", new JSONObject().put("count", p.getInt("extra_likes") + likers.length()))
				.put("user_has_liked", liked)
				.put("images", new JSONObject().put("standard_resolution", image))
				.put("comments", new JSONObject().put("count", all.length()).put("data", recent))
				.put("location", p.isNull("location") ? JSONObject.NULL : new JSONObject().put("name", p.getString("location")))
				.put("caption", p.isNull("caption") ? JSONObject.NULL : new JSONObject().put("text", p.getString("caption"))
						.put("created_time", p.getString("created_time")).put("from", user(p.getString("user"))));
		if (p.getString("type").equals("video")) {
			JSONObject video = new JSONObject().put("url", url() + "/videos/" + id + ".mp4");
			post.put("videos", new JSONObject().put("standard_resolution", video));
		}
		return post;
	}

	/**
	 * A post's picture is its colour with a white band across the middle (so a blur shows); a
	 * user's picture is plain colour.
	 */
	private void image(HttpExchange ex, String name) throws Exception {
		String color = null;
		int size = 64;
		synchronized (this) {
			for (JSONObject u : mUsers.values()) {
				if (u.getString("username").equals(name)) {
					color = u.getString("color");
				}
			}
			JSONObject post = find(name);
			if (post != null) {
				color = post.getString("color");
				size = 320;
			}
		}
		if (color == null) {
			send(ex, 404, "text/plain", "no such image".getBytes("UTF-8"));
			return;
		}
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, size, size);
		if (size > 64) {
			g.setColor(Color.WHITE);
			g.fillRect(0, size * 2 / 5, size, size / 5);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	/** Fetches the posted image, keeps it as PNG under a new id and answers that id. */
	private void toPng(HttpExchange ex, String imageUrl) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(imageUrl).openConnection();
		BufferedImage img = c.getResponseCode() == 200 ? ImageIO.read(new ByteArrayInputStream(read(c.getInputStream()))) : null;
		if (img == null) {
			send(ex, 400, "text/plain", "no image at that url".getBytes("UTF-8"));
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		String id;
		synchronized (this) {
			id = "png" + (mNextId++);
			mPngs.put(id, out.toByteArray());
		}
		json(ex, 200, new JSONObject().put("Value", id));
	}

	private static Map<String, String> form(String raw) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, "application/json", body.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
