/*
 * Posts URL-encoded form fields to the site's api endpoint over HttpURLConnection and parses the
 * whole response body as JSON. Every failure, from encoding to a body that is not JSON, collapses
 * into a null return.
 */
package com.dorlafen.server_interface;

import com.dorlafen.common_utils.GlobalConfigure;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the forum site's api/NAME with form parameters and reads its JSON answer. Every answer
 * carries "ok"; a refused call carries "msg". Run off the main thread.
 */
public class ForumRequest {
	/**
	 * params are name, value pairs. Returns null when the site cannot be reached.
	 */
	public static JSONObject post(String name, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are walked two at a time. A trailing name with no value is dropped, and a null
			// value is sent empty, so post("x","a","1","b") sends only a=1.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			String site = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
			// The configured site URL is joined directly to "api/", so it must end with a slash.
			HttpURLConnection conn = (HttpURLConnection) new URL(site + "api/" + name).openConnection();
			// Both timeouts are 10 s, so a call can block for about that long on connecting and
			// again on each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Codes of 400 and up are read from the error stream, so a refusal with a JSON body
			// still parses and reaches the caller instead of becoming null.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) > 0) {
				answer.write(buf, 0, count);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
