/*
 * Wraps app callbacks, broadcast receivers and handlers so that their delivery follows an
 * activity's lifecycle. Receivers and handlers register themselves for lifecycle callbacks and
 * call dispatchEvent as a message is queued, delivered or dropped.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.eventbus.EventButler;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImEventBus implements EventButler{
	
	/**
	 * Shared by every instance and by the static dispatchEvent; the copy-on-write list lets
	 * monitors be added or removed from any thread without a lock.
	 */
	private static List<EventMonitor> monitors = new CopyOnWriteArrayList<EventMonitor>();

    @Override
    @SuppressWarnings("unchecked")
	public <T> T newCallback(Object appCallback, Class<T> interface_class,
			Activity activity) {
		
    	CallbackInvocationHandler callback = new CallbackInvocationHandler(appCallback, activity);
		// The proxy implements only interface_class and is defined in the app callback's class
		// loader; each call goes to the handler bound to activity.
		return (T) Proxy.newProxyInstance(appCallback.getClass().getClassLoader(), new Class<?>[] { interface_class }, callback);
	}

	@Override
	public void registerReceiver(BroadcastReceiver appReceiver,
			Activity activity, IntentFilter filter) {
		// false means the receiver is registered through the activity itself; start also ties it
		// to the activity's lifecycle.
		LifecycleBoundReceiver receiver = new LifecycleBoundReceiver(activity, appReceiver, filter, false);
		receiver.start();
	}

	@Override
	public void registerLocalReceiver(BroadcastReceiver appReceiver,
			Activity activity, IntentFilter filter) {
		// true means the receiver is registered through LocalBroadcastManager instead.
		LifecycleBoundReceiver receiver = new LifecycleBoundReceiver(activity, appReceiver, filter, true);
		receiver.start();;
	}

	@Override
	public Handler newHandler(
			android.os.Handler.Callback appCallback, Activity activity, Looper looper) {
		LifecycleAwareHandler handler = new LifecycleAwareHandler(activity, appCallback, looper);
		return handler.getHandler();
	}

	@Override
	public void registerEventMonitor(EventMonitor monitorTask) {
		// Registering the same monitor twice makes it receive each event twice; one unregister
		// removes one occurrence.
		monitors.add(monitorTask);
	}

	@Override
	public void unregisterEventMonitor(EventMonitor monitorTask) {
		monitors.remove(monitorTask);
	}
	
	// eventType: 1 = queued, 2 = before dispatch, 3 = after dispatch, 4 = dropped
	static void dispatchEvent(Object e, int eventType) {
		// Goes from the last registered monitor to the first; an eventType other than 1 to 4 calls
		// nothing.
		for (int index = monitors.size() - 1; index >=0 ; index--) {
			EventMonitor m = monitors.get(index);
			if (eventType == 2) {
				m.onMessageDispatching(e);
			} else if (eventType == 3) {
				m.onMessageDispatched(e);
			} else if (eventType == 1) {
				m.onMessageQueued(e);
			} else if (eventType == 4) {
				m.onMessageDropped(e);
			}
		}
	}

}
