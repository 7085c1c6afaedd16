/*
 * Converts between the JSON text a page sends and the Java call it names. parser turns call text
 * into a JInterfaceInvoke whose Arg list keeps each argument's shape, and buildResult and
 * buildResultError wrap an answer for the page. All three return null instead of throwing when the
 * JSON cannot be read or written.
 */
package com.dorlafen.js_interface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The text a page passes to prompt() to call Java, and the text it gets back.
 * Call: {"functionName":"name","args":["text",["a","b"]]}; an array argument is a String[].
 * Answer: {"code":"ok","result":"..."}, or {"code":"callError"} when the call failed.
 */
public class JavaInterfaceParser {
	public static JInterfaceInvoke parser(String msg) {
		try {
			JSONObject root = new JSONObject(msg);
			JInterfaceInvoke invoke = new JInterfaceInvoke();
			invoke.functionName = root.getString("functionName");
			// optJSONArray yields null for a missing "args", so a call with no arguments gives an
			// empty list rather than failing.
			JSONArray args = root.optJSONArray("args");
			for (int i = 0; args != null && i < args.length(); i++) {
				Arg arg = new Arg();
				// The shape is tested per element. A nested array becomes a String[] with isArray
				// set, keeping JSON nulls as null, and any other value is read as one string. For
				// example, ["text",["a","b"]] gives param "text", then params {"a","b"}.
				JSONArray values = args.optJSONArray(i);
				if (values != null) {
					arg.isArray = true;
					arg.params = new String[values.length()];
					for (int j = 0; j < values.length(); j++) {
						arg.params[j] = values.isNull(j) ? null : values.getString(j);
					}
				} else {
					arg.param = args.isNull(i) ? null : args.getString(i);
				}
				invoke.args.add(arg);
			}
			return invoke;
		} catch (Exception e) {
			return null;
		}
	}

	public static String buildResult(String result) {
		try {
			return new JSONObject().put("code", "ok").put("result", result).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String buildResultError(String code) {
		try {
			return new JSONObject().put("code", code).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static class JInterfaceInvoke {
		String functionName;
		List<Arg> args = new ArrayList<Arg>();
	}

	public static class Arg {
		boolean isArray;
		String param;
		String[] params;
	}
}
