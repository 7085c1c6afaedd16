/*
 * Contract for creating callbacks, receivers and handlers that take an Activity alongside the
 * app's own object, and for registering EventMonitor instances. Doraemon registers EventBusFetcher
 * under EVENTBUS_ARTIFACT, whose shared object exists from construction and needs no init.
 */
package com.alibaba.doraemon.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.im.EventMonitor;

public interface EventButler {
    String EVENTBUS_ARTIFACT = "EVENTBUS";

    <T> T newCallback(Object appCallback, Class<T> interfaceClass, Activity activity);

    void registerReceiver(BroadcastReceiver appReceiver, Activity activity, IntentFilter filter);

    void registerLocalReceiver(BroadcastReceiver appReceiver, Activity activity, IntentFilter filter);

    Handler newHandler(Handler.Callback appCallback, Activity activity, Looper looper);

    void registerEventMonitor(EventMonitor monitor);

    void unregisterEventMonitor(EventMonitor monitor);
}
