/*
 * Fans IM data and status events out to registered listeners on the UI thread, as one injected
 * singleton. Listeners are sorted into two copy-on-write lists by interface. Each post method
 * checks its input, then posts a single runnable that iterates the current listeners.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ListenerDispatcher {

    /**
     * Copy-on-write lists let listeners be added or removed, even from inside a callback, without
     * disturbing an iteration that is running.
     */
    private List<DataNotifyListener> dataListeners = new CopyOnWriteArrayList<DataNotifyListener>();

    private List<StatusNotifyListener> statusListeners = new CopyOnWriteArrayList<StatusNotifyListener>();

    @Inject
    public ListenerDispatcher() {

    }

    /**
     * A listener implementing both interfaces goes only to dataListeners because of the else-if.
     * Duplicates are not checked, so a listener added twice is called twice, and each remove drops
     * one occurrence. Other IMListener types are ignored.
     */
    public void addListener(IMListener listener) {
        if (listener != null) {
            if (listener instanceof DataNotifyListener) {
                dataListeners.add((DataNotifyListener) listener);
            } else if (listener instanceof StatusNotifyListener) {
                statusListeners.add((StatusNotifyListener) listener);
            }
        }
    }

    public void removeListener(IMListener listener) {
        if (listener != null) {
            if (listener instanceof DataNotifyListener) {
                dataListeners.remove(listener);
            } else if (listener instanceof StatusNotifyListener) {
                statusListeners.remove(listener);
            }
        }
    }

    /**
     * Null or empty lists are dropped without posting. The same list object is passed to every
     * listener.
     */
    public void postCustomData(final List<CustomData> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (DataNotifyListener listener : dataListeners) {
                        listener.onReceived(list);
                    }
                }
            });
        }
    }

    public void onDeviceStatusReceived(final List<DeviceStatus> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (StatusNotifyListener listener : statusListeners) {
                        listener.onDeviceStatusReceived(list);
                    }
                }
            });
        }
    }

    public void onStatusChanged(final IMStatus status) {
        if (status != null) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (StatusNotifyListener listener : statusListeners) {
                        listener.onStatusChanged(status);
                    }
                }
            });
        }
    }

}
