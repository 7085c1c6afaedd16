/*
 * Sends cloud-setting changes to registered listeners on the UI thread. Both publish methods post
 * a runnable that takes the manager's monitor, sets notifying and loops over the static listener
 * list. addListener and removeListener take the same monitor. While notifying is set, they swap in
 * a copy before changing the list, so a listener that adds or removes inside onChanged leaves the
 * list being iterated untouched.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloudSettingManager {

    /**
     * Static, so every instance shares it. After a copy made during notification it is a plain
     * ArrayList, and access to it stays under the manager's monitor.
     */
    private static List<CloudSettingListener> listeners = Collections.synchronizedList(new ArrayList<CloudSettingListener>());

    private boolean notifying = false;

    @Inject
    public CloudSettingManager() {
    }

    public void publishSetting(CloudSetting setting) {
        if (setting != null) {
            // A single setting is wrapped so listeners always receive a list, the same shape
            // publishSettings sends.
            final ArrayList<CloudSetting> list = wrapInList(setting);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (CloudSettingManager.this) {
                        notifying = true;
                        for (CloudSettingListener listener : listeners) {
                            listener.onChanged(list);
                        }
                        notifying = false;
                    }
                }
            });
        }
    }

    public void publishSettings(final ArrayList<CloudSetting> list) {
        // Null or empty lists are dropped without posting anything.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (CloudSettingManager.this) {
                        notifying = true;
                        for (CloudSettingListener listener : listeners) {
                            listener.onChanged(list);
                        }
                        notifying = false;
                    }
                }
            });
        }
    }

    private ArrayList<CloudSetting> wrapInList(CloudSetting message) {
        ArrayList<CloudSetting> list = new ArrayList<CloudSetting>();
        list.add(message);
        return list;
    }

    public synchronized void addListener(CloudSettingListener listener) {
        if (listener != null) {
            // Only true when this same thread is inside the notify loop, since other threads wait
            // on the monitor until the loop ends.
            if (notifying) {
                listeners = new ArrayList<CloudSettingListener>(listeners);
            }
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(CloudSettingListener listener) {
        if (listener != null) {
            if (notifying) {
                listeners = new ArrayList<CloudSettingListener>(listeners);
            }
            listeners.remove(listener);
        }
    }

}
