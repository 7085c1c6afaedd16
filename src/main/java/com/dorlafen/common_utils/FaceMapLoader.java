/*
 * A singleton that reads the face map asset once, on first getInstance, into a HashMap; later
 * lookups never touch the file. GlobalConfigure must be initialised first, because the asset is
 * opened through its Context.
 */
package com.dorlafen.common_utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Maps a face name (its UBB code) to the file URL of its image, from assets/face/face_map.txt
 * ("name=file" lines).
 */
public class FaceMapLoader {
	private static final String FACE_DIR = "face/";
	private static FaceMapLoader minstance = null;
	private HashMap<String, String> mfaces = new HashMap<String, String>();

	public static synchronized FaceMapLoader getInstance() {
		if (minstance == null)
			minstance = new FaceMapLoader();
		return minstance;
	}

	private FaceMapLoader() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					GlobalConfigure.getInstance().getContext().getAssets().open(FACE_DIR + "face_map.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int pos = line.lastIndexOf('=');
				if (pos > 0)
					mfaces.put(line.substring(0, pos), "file:///android_asset/" + FACE_DIR + line.substring(pos + 1));
			}
			reader.close();
		} catch (Exception e) {}
	}

	/**
	 * The image URL of a face, or "" for an unknown name.
	 */
	public String getFaceFile(String name) {
		String file = mfaces.get(name);
		return file == null ? "" : file;
	}
}
