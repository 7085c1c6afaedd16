/*
 * Delivers user added, changed and alias events to registered UserListener objects. Each event
 * posts one Runnable through CallbackUtils.runOnUiThread, and that Runnable calls every listener
 * in turn. Single-user methods wrap the user in a new one-element list so listeners always receive
 * lists, and list methods ignore null or empty lists. The listener list is static and
 * copy-on-write, so it is shared by every instance. Each dispatch loop iterates a snapshot,
 * unaffected by listeners added or removed meanwhile.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 通知用户（User）的变化事件
 */
@Singleton
public class UserNotifier {

    /**
     * Static, so listeners registered through one instance are called by every instance.
     */
    private final static List<UserListener> listeners = new CopyOnWriteArrayList<UserListener>();

    @Inject
    public UserNotifier() {
    }

    /**
     * Null is ignored; the same listener added twice is called twice per event.
     */
    public void addListener(UserListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes one occurrence per call, so a listener added twice must be removed twice.
     */
    public void removeListener(UserListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void notifyUserAdded(User user) {
        if (user != null) {
            final ArrayList<User> list = wrapInList(user);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (UserListener listener : listeners) {
                        listener.onAdded(list);
                    }
                }
            });
        }
    }

    public void notifyUsersAdded(final ArrayList<User> list) {
        if (list != null && !list.isEmpty()) {
            // The caller's list is handed to listeners as it is, not copied, so changes made to it
            // before the Runnable runs are what listeners see.
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (UserListener listener : listeners) {
                        listener.onAdded(list);
                    }
                }
            });
        }
    }

    public void notifyUserChanged(User user) {
        if (user != null) {
            final ArrayList<User> list = wrapInList(user);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (UserListener listener : listeners) {
                        listener.onChanged(list);
                    }
                }
            });
        }
    }

    public void notifyUsersChanged(final ArrayList<User> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (UserListener listener : listeners) {
                        listener.onChanged(list);
                    }
                }
            });
        }
    }

    public void notifyAliasChanged(User user) {
        if (user != null) {
            final ArrayList<User> list = wrapInList(user);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (UserListener listener : listeners) {
                        // Logs once for each listener called.
                        Log.d("IM", "onAliasChanged callback");
                        listener.onAliasChanged(list);
                    }
                }
            });
        }
    }

    public void notifyAliasesChanged(final ArrayList<User> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (UserListener listener : listeners) {
                        listener.onAliasChanged(list);
                    }
                }
            });
        }
    }

    private ArrayList<User> wrapInList(User user) {
        ArrayList<User> list = new ArrayList<User>();
        list.add(user);

        return list;
    }

}
