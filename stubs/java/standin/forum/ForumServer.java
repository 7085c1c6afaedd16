// Stand-in for the forum site the app signs in to and posts on (a server that cannot be had here).
package standin.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.im.ImServer;

/**
 * Stands in for the forum site (sign-in, which registers the IM account with the IM stand-in,
 * IM registration check, forums, posts, replies, password change). Serves api/NAME on loopback, takes form or query parameters, answers JSON
 * with "ok" (and "msg" when refused). State is kept in memory, seeded from forum_seed.txt.
 */
public class ForumServer {
	static class User {
		int uid, sex;
		String name, password, imOpenId, imSecretToken;
	}

	static class Post {
		int id, forumId, replies;
		long time;
		User author;
		String title, content;
		List<JSONObject> replyList = new ArrayList<JSONObject>();
	}

	private final HttpServer mserver;
	private final Map<String, User> musers = new HashMap<String, User>();
	private final Map<String, User> mkeys = new HashMap<String, User>();
	private final Map<Integer, String> mforums = new LinkedHashMap<Integer, String>();
	private final List<Post> mposts = new ArrayList<Post>();
	private long mclock = 0;

	public static ForumServer start(int port) throws Exception {
		return new ForumServer(port);
	}

	private ForumServer(int port) throws Exception {
		seed();
		mserver = bind(port);
		mserver.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				answer(exchange);
			}
		});
		mserver.start();
	}

	/**
	 * Another run on this machine may hold the port for a while: wait for it, up to a minute.
	 */
	private static HttpServer bind(int port) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	public void stop() {
		mserver.stop(0);
	}

	private void seed() throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ForumServer.class.getResourceAsStream("/forum_seed.txt"), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.split("\\|");
			if (f[0].equals("user")) {
				User u = new User();
				u.uid = Integer.parseInt(f[1]);
				u.name = f[2];
				u.password = f[3];
				u.sex = Integer.parseInt(f[4]);
				u.imOpenId = f[5];
				u.imSecretToken = f[6];
				musers.put(u.name, u);
			} else if (f[0].equals("forum")) {
				mforums.put(Integer.parseInt(f[1]), f[2]);
			} else if (f[0].equals("post")) {
				addPost(Integer.parseInt(f[1]), userById(Integer.parseInt(f[2])), f[3], f[4]);
			}
		}
		reader.close();
	}

	private User userById(int uid) {
		for (User u : musers.values()) {
			if (u.uid == uid)
				return u;
		}
		return null;
	}

	private Post addPost(int forumId, User author, String title, String content) {
		Post p = new Post();
		p.id = mposts.size() + 1;
		p.forumId = forumId;
		p.author = author;
		p.title = title;
		p.content = content;
		p.time = ++mclock;
		mposts.add(p);
		return p;
	}

	private void answer(HttpExchange exchange) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			readParams(exchange.getRequestURI().getRawQuery(), params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) > 0) {
				body.write(buf, 0, count);
			}
			readParams(body.toString("UTF-8"), params);
			String name = exchange.getRequestURI().getPath().substring("/api/".length());
			JSONObject result;
			synchronized (this) {
				result = call(name, params);
			}
			byte[] out = result.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(result.has("status") ? result.getInt("status") : 200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	private static void readParams(String text, Map<String, String> params) throws Exception {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int pos = pair.indexOf('=');
			if (pos > 0)
				params.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
		}
	}

	private static JSONObject refuse(String msg) throws Exception {
		return new JSONObject().put("ok", false).put("msg", msg);
	}

	private JSONObject call(String name, Map<String, String> p) throws Exception {
		JSONObject ok = new JSONObject().put("ok", true);
		User me = p.get("securityKey") == null ? null : mkeys.get(p.get("securityKey"));
		if (name.equals("login")) {
			User u = musers.get(p.get("userName"));
			if (u == null || !u.password.equals(p.get("password")))
				return refuse("wrong user name or password");
			String key = UUID.randomUUID().toString();
			mkeys.put(key, u);
			// the site registers the user's IM account, with the user name as its nickname
			ImServer.start().account(Long.parseLong(u.imOpenId)).profile(u.name, null);
			return ok.put("securityKey", key).put("uid", u.uid).put("userName", u.name).put("sex", u.sex)
					.put("imOpenId", u.imOpenId).put("imSecretToken", u.imSecretToken);
		} else if (name.equals("im_check")) {
			boolean registered = false;
			for (User u : musers.values()) {
				registered |= u.imOpenId.equals(p.get("openId"));
			}
			return ok.put("registered", registered);
		} else if (name.equals("forums")) {
			JSONArray forums = new JSONArray();
			for (Map.Entry<Integer, String> f : mforums.entrySet()) {
				forums.put(new JSONObject().put("id", String.valueOf(f.getKey())).put("name", f.getValue()));
			}
			return ok.put("forums", forums);
		} else if (name.equals("posts")) {
			return posts(p, me, ok);
		} else if (name.equals("detail")) {
			Post post = findPost(p.get("id"));
			if (post == null)
				return refuse("no such post");
			return ok.put("post", toJson(post).put("replyList", new JSONArray(post.replyList)));
		}
		if (me == null)
			return refuse("not signed in").put("status", 403);
		if (name.equals("password")) {
			if (!me.password.equals(p.get("oldPassword")))
				return refuse("wrong password");
			String newPassword = p.get("newPassword");
			if (newPassword == null || newPassword.isEmpty())
				return refuse("empty password");
			me.password = newPassword;
			return ok;
		} else if (name.equals("post")) {
			Integer forumId = p.get("forumId") == null ? null : Integer.valueOf(p.get("forumId"));
			if (forumId == null || !mforums.containsKey(forumId))
				return refuse("no such forum");
			if (empty(p.get("title")) || empty(p.get("content")))
				return refuse("title and content are needed");
			return ok.put("id", addPost(forumId, me, p.get("title"), p.get("content")).id);
		} else if (name.equals("reply")) {
			Post post = findPost(p.get("postId"));
			if (post == null || empty(p.get("content")))
				return refuse("no such post or empty reply");
			post.replyList.add(new JSONObject().put("uid", me.uid).put("author", me.name).put("content", p.get("content")).put("time", ++mclock));
			post.replies++;
			return ok;
		}
		return refuse("unknown call").put("status", 404);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private Post findPost(String id) {
		for (Post post : mposts) {
			if (String.valueOf(post.id).equals(id))
				return post;
		}
		return null;
	}

	/**
	 * kind: hot (most replies first), new (newest first) or mine (the caller's own, newest
	 * first); forumId narrows to one forum.
	 */
	private JSONObject posts(Map<String, String> p, User me, JSONObject ok) throws Exception {
		String kind = p.get("kind") == null ? "new" : p.get("kind");
		if (kind.equals("mine") && me == null)
			return refuse("not signed in").put("status", 403);
		List<Post> list = new ArrayList<Post>();
		for (Post post : mposts) {
			if ((p.get("forumId") == null || p.get("forumId").equals(String.valueOf(post.forumId)))
					&& (!kind.equals("mine") || post.author == me))
				list.add(post);
		}
		Collections.sort(list, new Comparator<Post>() {
			@Override
			public int compare(Post a, Post b) {
				return Long.compare(b.time, a.time);
			}
		});
		if (kind.equals("hot")) {
			Collections.sort(list, new Comparator<Post>() {
				@Override
				public int compare(Post a, Post b) {
					return Integer.compare(b.replies, a.replies);
				}
			});
		}
		JSONArray posts = new JSONArray();
		for (Post post : list) {
			posts.put(toJson(post));
		}
		return ok.put("posts", posts);
	}

	private JSONObject toJson(Post post) throws Exception {
		return new JSONObject().put("id", post.id).put("forumId", String.valueOf(post.forumId))
				.put("forumName", mforums.get(post.forumId)).put("uid", post.author.uid)
				.put("author", post.author.name).put("authorOpenId", post.author.imOpenId)
				.put("title", post.title).put("content", post.content).put("replies", post.replies)
				.put("time", post.time);
	}
}
