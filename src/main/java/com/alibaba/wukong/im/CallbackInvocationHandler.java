/*
 * Backs a proxy of an app callback and ties the callback's life to one Activity. The constructor
 * registers a listener with the LIFECYCLE artifact. When that exact activity is destroyed, the
 * listener clears the stored callback and unregisters itself. invoke reads the callback once per
 * call. It forwards the call, or after destruction returns the method's default value without
 * touching the callback.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Passes calls on to the app callback while its activity lives. Once the activity is destroyed the
 * callback is dropped and calls return 0, false or null.
 */
public class CallbackInvocationHandler implements InvocationHandler {

    /**
     * Volatile because the lifecycle listener clears it while invoke may read it on another
     * thread.
     */
    private volatile Object appCallback;

    public CallbackInvocationHandler(Object appCallback, final Activity activity) {
        this.appCallback = appCallback;
        final LifecycleMonitor monitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        monitor.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksCompat() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // Compared by identity, so only the activity given to the constructor ends
                // forwarding; the destruction of other activities is ignored.
                if (a == activity) {
                    CallbackInvocationHandler.this.appCallback = null;
                    // The listener removes itself once the callback is cleared, so it acts for
                    // this activity at most once.
                    monitor.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Read into a local once, so a clear between the null check and the call cannot cause a
        // NullPointerException.
        Object target = appCallback;
        if (target == null) {
            Class<?> type = method.getReturnType();
            if (!type.isPrimitive() || type == void.class) {
                return null;
            }
            // A new one-element array of a primitive type holds that type's default, so this
            // returns a boxed default such as Integer 0 for int or false for boolean. A proxy can
            // unbox that where null would throw.
            return Array.get(Array.newInstance(type, 1), 0);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the proxy's caller receives the callback's
            // own exception.
            throw e.getCause();
        }
    }
}
