/*
 * Builds a Handler whose messages reach an app callback only while a given activity is not
 * stopped. Messages that arrive while it is stopped are copied into a pending map and replayed on
 * the activity's next resume. Destruction drops them, detaches the callback and unregisters from
 * the lifecycle monitor. The handler and the lifecycle callbacks share state under the lock on
 * this object, and each stage is reported to ImEventBus monitors.
 */
package com.alibaba.wukong.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LifecycleAwareHandler extends ActivityLifecycleCallbacksCompat{

	private Handler mHandler;
	private boolean stopped = false; // the bound activity is assumed to be resumed initially
	private Activity activity;
	private Handler.Callback callback;
	
	@SuppressLint("UseSparseArrays") 
	private Map<Integer, android.os.Message> pendingMessages = new HashMap<Integer, android.os.Message>();
	
	public LifecycleAwareHandler(Activity activity, Handler.Callback callback,
			Looper looper) {
		super();
		this.activity = activity;
		this.callback = callback;
		if (looper == null) {
			mHandler = new CallbackHandler();
		} else {
			mHandler = new CallbackHandler(looper);
		}
		// Registered at construction so that stop, resume and destroy of the activity are seen
		// from the start.
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
	};
	
	public Handler getHandler() {
		return this.mHandler;
	}

	@SuppressLint("HandlerLeak") 
	class CallbackHandler extends Handler {
		public CallbackHandler(Looper looper) {
			super(looper);
		}
		public CallbackHandler() {
			super();
		}
		
		@Override
		public boolean sendMessageAtTime(android.os.Message msg,
				long uptimeMillis) {
			
			// Handler's send and post methods mostly route through sendMessageAtTime, so a queued
			// event is reported here.
			ImEventBus.dispatchEvent(msg, 1);
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
		
		
		@Override
		public void handleMessage(android.os.Message msg) {
			
			synchronized(LifecycleAwareHandler.this) {
				// After onActivityDestroyed clears the callback, messages are ignored and no
				// monitor event is sent.
				if (callback != null) {
					if (stopped) {
						// Message.obtain copies the message because the original is recycled once
						// handleMessage returns.
						pendingMessages.put(msg.what, android.os.Message.obtain(msg));
					} else {
						ImEventBus.dispatchEvent(msg, 2);
						if (Build.VERSION.SDK_INT >= 18) {
							try {
								Trace.beginSection(callback.getClass().getName());
								callback.handleMessage(msg);
							} finally {
								Trace.endSection();
							} 
						} else {
							callback.handleMessage(msg);
						}
						ImEventBus.dispatchEvent(msg, 3);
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
		synchronized(this) {
			// messages stay pending unless the bound activity is the one resumed
			if (activity  == this.activity) {
				stopped = false;
				if (pendingMessages.size() != 0) {
					Collection<android.os.Message> values = pendingMessages.values();
					
					Iterator<android.os.Message> iterator = values.iterator();
					// HashMap order is unspecified, so pending messages are not necessarily
					// replayed in arrival order.
					while(iterator.hasNext()) {
						android.os.Message msg = iterator.next();
						ImEventBus.dispatchEvent(msg, 2);
						if (Build.VERSION.SDK_INT >= 18) {
							try {
								// The trace section names the handler class and what, or the
								// message's Runnable class when it carries one.
								String sectionName = mHandler.getClass().getName() + "/" + msg.what;
								if (msg.getCallback() != null) {
									sectionName = msg.getCallback().getClass().getName();
								}
								Trace.beginSection(sectionName);
								callback.handleMessage(msg);
							} finally {
								Trace.endSection();
							} 
						} else {
							callback.handleMessage(msg);
						}
						ImEventBus.dispatchEvent(msg, 3);
						iterator.remove();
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
		synchronized(this) {
			if (activity == this.activity) {
				callback = null;
				this.activity = null;
				
				if (pendingMessages.size() != 0) {
					
					Collection<android.os.Message> values = pendingMessages.values();
					Iterator<android.os.Message> iterator = values.iterator();
					while(iterator.hasNext()) {
						android.os.Message msg = iterator.next();
						// Pending messages are reported as dropped instead of being delivered.
						ImEventBus.dispatchEvent(msg, 4);
						iterator.remove();
					}
				}
				pendingMessages.clear();
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
				// Lifecycle callbacks end here; the Handler can still be used but no longer
				// delivers anything.
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}

}
