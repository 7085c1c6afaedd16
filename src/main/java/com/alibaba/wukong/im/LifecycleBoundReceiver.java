/*
 * Registers a proxy receiver for an app receiver and holds broadcasts while a given activity is
 * stopped. Held broadcasts are kept by action and replayed to the app receiver on that activity's
 * next resume. When the activity is destroyed they are reported as dropped, the proxy is
 * unregistered and the lifecycle callbacks are removed. Each broadcast is tagged with the app
 * receiver's class name and reported to ImEventBus monitors.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class LifecycleBoundReceiver extends ActivityLifecycleCallbacksCompat {

	
	private BroadcastReceiver delegate;
	private BroadcastReceiver receiver;
	private Activity activity;
	private boolean isLocalReceiver;
	/**
	 * One slot per action, with "default" for an intent that has no action; a second broadcast of
	 * the same action while stopped overwrites the first, so only the latest is replayed.
	 */
	private HashMap<String, PendingBroadcast> pendingBroadcasts = new HashMap<String, PendingBroadcast>();
	private boolean stopped = false; // the bound activity is assumed to be resumed initially
	private IntentFilter filter;
	
	public LifecycleBoundReceiver(Activity activity,
			BroadcastReceiver delegate, IntentFilter filter, boolean isLocalReceiver) {
		super();
		this.activity = activity;
		this.delegate = delegate;
		this.isLocalReceiver = isLocalReceiver;
		this.receiver = new ProxyBroadcastReceiver();
		this.filter = filter;
	}

	/**
	 * Nothing is received or tracked until start is called; isLocalReceiver selects
	 * LocalBroadcastManager or the activity for registration.
	 */
	public void start() {
		if (isLocalReceiver) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
		} else {
			activity.registerReceiver(receiver, filter);
		}
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
	}
	
	class PendingBroadcast {
		public Context mContext;
		public Intent intent;
		
		public PendingBroadcast(Context context, Intent intent) {
			mContext = context;
			this.intent = intent;
		}
	}
	
	class ProxyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (delegate != null) {
				// The extra is added before the queued event, so monitors can tell which app
				// receiver the intent is meant for.
				intent.putExtra("com.alibaba.doraemon.RECEIVER", delegate.getClass().getName());
			}
			ImEventBus.dispatchEvent(intent, 1);
			synchronized(this) {
				// After destruction the delegate is null, so late broadcasts are ignored.
				if (delegate != null) {
					if (stopped) {
						if (intent == null || intent.getAction() == null) {
							pendingBroadcasts.put("default", new PendingBroadcast(context, intent));
						} else {
							pendingBroadcasts.put(intent.getAction(), new PendingBroadcast(context, intent));
						}
					} else {
						ImEventBus.dispatchEvent(intent, 2);
						delegate.onReceive(context, intent);
						ImEventBus.dispatchEvent(intent, 3);
					}
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (this) {
			if (this.activity == activity) {
				stopped = false;
				if (pendingBroadcasts != null && pendingBroadcasts.size() > 0) {
					Collection<PendingBroadcast> values = pendingBroadcasts.values();
					Iterator<PendingBroadcast> iterator = values.iterator();
					// Replay follows HashMap order, not arrival order.
					while(iterator.hasNext()) {
						PendingBroadcast broadcast = iterator.next();
						if (broadcast != null) {
							ImEventBus.dispatchEvent(broadcast.intent, 2);
							delegate.onReceive(broadcast.mContext, broadcast.intent);
							ImEventBus.dispatchEvent(broadcast.intent, 3);
							iterator.remove();
						} else {
							iterator.remove();
						}
					}
				}
			}
		}
		
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (this.activity == activity) {
			stopped = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			if (this.activity == activity) {
				if (isLocalReceiver) {
					// Unregistering comes before this.activity is cleared, because both paths need
					// the activity.
					LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(receiver);
				} else {
					this.activity.unregisterReceiver(receiver);
				}
				delegate = null;
				this.activity = null;
				
				if (pendingBroadcasts != null) {
					if (pendingBroadcasts.size() > 0) {
						Collection<PendingBroadcast> values = pendingBroadcasts.values();
						Iterator<PendingBroadcast> iterator = values.iterator();
						while(iterator.hasNext()) {
							PendingBroadcast broadcast = iterator.next();
							if (broadcast != null) {
								// Held broadcasts are reported as dropped, not delivered.
								ImEventBus.dispatchEvent(broadcast.intent, 4);
								iterator.remove();
							} else {
								iterator.remove();
							}
						}
					}
					pendingBroadcasts.clear();
				}
				filter = null;
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
				// After this, no further resume or stop of the activity is tracked.
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}

}
