/*
 * Reads and writes int and boolean values in the application's default SharedPreferences, using
 * the Context injected under the name wukongim. getPreferences caches the preferences object once
 * a context is present. It returns null while mContext is null. Every setter and getter goes
 * through it: writes are skipped and reads return 0 or false when no preferences are available.
 * Writes are flushed through applyOrCommit.
 */
package com.alibaba.wukong.im.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.wukong.im.StorageUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class PrefsTools {

    @Inject
    @Named("wukongim")
    public Context mContext;

    private SharedPreferences mPrefs = null;

    /**
     * A null mContext clears the cache and returns null, so a context assigned later gets a fresh
     * lookup instead of a stale object.
     */
    public SharedPreferences getPreferences() {
        if (mContext == null)
            mPrefs = null;
        else if (mPrefs != null)
            return mPrefs;
        else {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return mPrefs;
        }

        return null;
    }

    public void setInt(String key, int value) {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt(key, value);
            applyOrCommit(editor);
        }
    }

    public int getInt(String key, int defaultValue) {
        SharedPreferences sp = getPreferences();
        // With no preferences this returns 0, not the caller's defaultValue.
        if (sp == null)
            return 0;

        return sp.getInt(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, value);
            applyOrCommit(editor);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = getPreferences();
        // As with getInt, a missing preferences object yields false regardless of defaultValue.
        if (sp == null)
            return false;

        return sp.getBoolean(key, defaultValue);
    }

    @TargetApi(9)
    public void applyOrCommit(SharedPreferences.Editor editor) {
        // From API 9, apply stores the change in memory at once and writes to disk in the
        // background; below that, commit writes synchronously.
        if (StorageUtils.isApiLevelAtLeast(9)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
