/*
 * Adapts a compat callbacks object to the platform interface, which the platform provides from API
 * level 14. Each of the seven platform methods passes its arguments unchanged to the method of the
 * same name on the object given at construction. The target is set only in the constructor, so a
 * null target turns every callback into a no-op for the wrapper's whole lifetime.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;

/**
 * Forwards the platform activity lifecycle callbacks to a compat callbacks instance, if one is set.
 */
@TargetApi(14)
public class LifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
    /**
     * May be null; each forwarding method checks it before calling through.
     */
    private ActivityLifecycleCallbacksCompat compatCallbacks;

    /**
     * Null is accepted here, and nothing reassigns the target afterwards.
     */
    public LifecycleCallbacksWrapper(ActivityLifecycleCallbacksCompat callbacks) {
        compatCallbacks = callbacks;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (compatCallbacks != null) {
            compatCallbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (compatCallbacks != null) {
            compatCallbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (compatCallbacks != null) {
        compatCallbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (compatCallbacks != null) {
            compatCallbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (compatCallbacks != null) {
            compatCallbacks.onActivityStopped(activity);
        }
    }

    /**
     * The platform's outState Bundle is handed on as is, so state the compat callback writes into
     * it is kept with the activity.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (compatCallbacks != null) {
            compatCallbacks.onActivitySaveInstanceState(activity,outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (compatCallbacks != null) {
            compatCallbacks.onActivityDestroyed(activity);
        }
    }
}
