/*
 * Keeps cloud settings in a SharedPreferences file scoped to the signed-in user and domain,
 * storing each setting as a JSON string under the concatenation of its module name and key. Writes
 * go through mergeSetting or bulkMergeSettings, which serialize with toJson, store with
 * saveString, and then publish the change through the event poster. Reads go through getSetting or
 * getSettings, which parse the stored JSON back with parseSetting. A separate long under a fixed
 * key holds the settings version. Each access first calls getPrefs, which reuses the cached
 * preferences or opens them; while the user id is 0 the low-level reads and writes fall back to a
 * logged false, empty or zero result.
 */
package com.alibaba.wukong.im.cloud;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.CloudSetting;
import com.alibaba.wukong.im.CloudSettingImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.StorageUtils;
import com.alibaba.wukong.im.base.IMService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class CloudSettingPref {

    @Inject
    @Named("wukongim")
    protected Context mContext;

    @Inject
    protected ImContext mIMContext;

    /**
     * Cached by openPrefs; it stays null until a user id is known, so getPrefs retries the open on
     * each call until then.
     */
    private SharedPreferences sharedPrefs;

    /**
     * Returns false when there are no preferences or the module name or key is blank; the value
     * itself is not checked.
     */
    private boolean saveString(String moduleName, String key, String value) {
        SharedPreferences cloudSettingPref = getPrefs();
        if (cloudSettingPref == null) {
            Log.d("CloudSettingPref", "cloudSettingPref is invalid");
            return false;
        }

        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
            Log.d("CloudSettingPref", "param error: key is null");
            return false;
        }

        // The stored key is the plain concatenation, e.g. module "chat" with key "mute" is stored
        // as "chatmute"; getString and getSettings rebuild it the same way.
        String prefKey = moduleName + key;
        SharedPreferences.Editor editor = cloudSettingPref.edit();
        editor.putString(prefKey, value);
        // commitEditor picks apply or commit by API level, so on newer devices the disk write
        // finishes in the background and true does not mean it is on disk yet.
        commitEditor(editor);
        return true;
    }

    /**
     * Returns "" both when nothing is stored and when preferences or arguments are unusable, which
     * parseSetting then turns into null.
     */
    private String getString(String moduleName, String key)  {
        SharedPreferences cloudSettingPref = getPrefs();
        if (cloudSettingPref == null) {
            Log.d("CloudSettingPref", "cloudSettingPref is invalid");
            return "";
        }

        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
            Log.d("CloudSettingPref", "param error: key is null");
            return "";
        }

        String preKey = moduleName + key;
        return cloudSettingPref.getString(preKey, "");
    }

    /**
     * Returns true whenever serialization succeeds, even if saveString rejected the write, and the
     * setting is published to listeners in either case; a null setting yields null JSON and
     * returns false without publishing.
     */
    public boolean mergeSetting(CloudSetting cloudSetting) {
        String jString = toJson(cloudSetting);
        if (!TextUtils.isEmpty(jString)) {
            saveString(cloudSetting.getModuleName(), cloudSetting.getKey(), jString);
            IMService.getInstance().getCloudSettingEventPoster().publishSetting(cloudSetting);
            return true;
        }
        return false;
    }

    /**
     * Settings that fail to serialize are skipped silently, yet the whole list, including them, is
     * published once at the end; true is returned for any non-empty list.
     */
    public boolean bulkMergeSettings(ArrayList<CloudSetting> cloudSettings) {
        if (cloudSettings == null || cloudSettings.isEmpty()) {
            Log.d("CloudSettingPref", "bulkMerge cloudSetting is empty");
            return false;
        }

        for (CloudSetting cloudSetting : cloudSettings) {
            String jString = toJson(cloudSetting);
            if (!TextUtils.isEmpty(jString)) {
                saveString(cloudSetting.getModuleName(), cloudSetting.getKey(), jString);
            }
        }

        IMService.getInstance().getCloudSettingEventPoster().publishSettings(cloudSettings);
        return true;
    }

    /**
     * Serializes four fields under module, key, value and effectScope, the scope as its numeric
     * value; null input gives null, and a JSONException gives null after printing the trace.
     */
    private String toJson(CloudSetting cloudSetting) {
        JSONObject jObject = null;
        String jsonStr = null;
        if (cloudSetting != null) {
            try {
                jObject = new JSONObject();
                jObject.put("module", cloudSetting.getModuleName());
                jObject.put("key", cloudSetting.getKey());
                jObject.put("value", cloudSetting.getValue());
                jObject.put("effectScope", cloudSetting.getEffectScope().toValue());
                jsonStr = jObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return jsonStr;
    }

    /**
     * Returns null for blank arguments, when nothing is stored, or when the stored JSON cannot be
     * parsed.
     */
    public CloudSetting getSetting(String moduleName, String key) {
        CloudSettingImpl cloudSetting = null;

        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
            Log.d("CloudSettingPref", "param error: key is null");
            return cloudSetting;
        }

        String jString = getString(moduleName, key);
        cloudSetting = parseSetting(jString);
        return cloudSetting;
    }

    /**
     * Every field is required: a missing key or a non-integer effectScope throws JSONException and
     * the whole setting is dropped as null rather than partly filled.
     */
    private CloudSettingImpl parseSetting(String jString) {
        if (TextUtils.isEmpty(jString)) {
            return null;
        }

        CloudSettingImpl cloudSetting = null;
        try {
            JSONObject jObject = new JSONObject(jString);
            cloudSetting = new CloudSettingImpl();
            cloudSetting.moduleName = jObject.getString("module");
            cloudSetting.key = jObject.getString("key");
            cloudSetting.mValue = jObject.getString("value");
            cloudSetting.effectScope = CloudSetting.EffectScopeType.fromValue(jObject.getInt("effectScope"));
        } catch (JSONException e) {
            e.printStackTrace();
            cloudSetting = null;
        }
        return cloudSetting;
    }

    /**
     * Arrays are paired by index, so a null array, mismatched lengths or unopened preferences
     * return null. Otherwise the list may be shorter than the input, because blank pairs and
     * unstored or unparsable entries are skipped; for example modules {"a",""} with keys {"x","y"}
     * reads only "ax".
     */
    public List<CloudSetting> getSettings(String[] moduleNames, String[] keys) {
        List<CloudSetting> resultSettings = null;
        String jString = null;
        CloudSettingImpl cloudSetting = null;

        if (moduleNames == null || keys == null
            || moduleNames.length != keys.length) {
                return resultSettings;
        }

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref == null) {
            Log.d("CloudSettingPref", "cloudSettingPref is invalid");
            return resultSettings;
        }

        resultSettings = new ArrayList<CloudSetting>();
        for (int index = 0; index < moduleNames.length; index ++) {
            if (TextUtils.isEmpty(moduleNames[index]) || TextUtils.isEmpty(keys[index])) {
                continue;
            }
            String preKey = moduleNames[index] + keys[index];
            jString = sharedPref.getString(preKey, null);
            cloudSetting = parseSetting(jString);
            if (cloudSetting != null) {
                resultSettings.add(cloudSetting);
            }
        }

        return resultSettings;
    }

    /**
     * The version is stored under a fixed key, so it shares the per-user file with the settings.
     */
    public boolean saveVersion(long version) {
        SharedPreferences cloudSettingPref = getPrefs();
        if (cloudSettingPref == null) {
            Log.d("CloudSettingPref", "cloudSettingPref is invalid");
            return false;
        }

        SharedPreferences.Editor editor = cloudSettingPref.edit();
        editor.putLong("wk_im_cloud_ver", version);
        commitEditor(editor);
        return true;
    }

    /**
     * Reports 0 both when no user is signed in and when no version has been saved.
     */
    public long getVersion() {
        SharedPreferences cloudSettingPref = getPrefs();
        if (cloudSettingPref == null) {
            Log.d("CloudSettingPref", "cloudSettingPref is invalid");
            return 0;
        }

        return cloudSettingPref.getLong("wk_im_cloud_ver", 0);
    }

    /**
     * Reads the cached field without locking; only openPrefs is synchronized.
     */
    private SharedPreferences getPrefs() {
        return sharedPrefs != null ? sharedPrefs : openPrefs();
    }

    /**
     * apply() exists from API 9 on; older devices fall back to a synchronous commit whose result
     * is ignored.
     */
    @TargetApi(9)
    public void commitEditor(SharedPreferences.Editor editor) {
        if (StorageUtils.isApiLevelAtLeast(9)) {
            editor.apply();
        }   else {
            editor.commit();
        }
    }

    /**
     * Opens one file per account: uid 42 in domain "d" opens "wk_im_cloud_42@d". A uid of 0 clears
     * the cache and returns null, which callers treat as no storage.
     */
    public synchronized SharedPreferences openPrefs() {
        long openId = mIMContext.getUid();
        if (openId != 0) {
            String prefName = "wk_im_cloud_" + openId
                    + "@" +  mIMContext.getDomain();
            sharedPrefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        } else {
            sharedPrefs = null;
        }
        return sharedPrefs;
    }
}
