// Stand-in for com.ut.mini.UTPageHitHelper (analytics service, not served): page appear/disappear are written to
// the Android log and nothing else happens.
package com.ut.mini;

import android.util.Log;

public class UTPageHitHelper {
    private static final UTPageHitHelper sInstance = new UTPageHitHelper();

    public static UTPageHitHelper getInstance() {
        return sInstance;
    }

    public void pageAppear(Object page) {
        Log.d("UTPageHitHelper", "pageAppear " + page);
    }

    public void pageDisAppear(Object page) {
        Log.d("UTPageHitHelper", "pageDisAppear " + page);
    }
}
