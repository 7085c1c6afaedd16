/*
 * Broadcasts message add, remove and change events to registered MessageListeners on the UI
 * thread. Each post method ignores null or empty input, wraps a single message in a one-element
 * list, and schedules a Runnable through CallbackUtils.runOnUiThread. That Runnable locks the
 * notifier and calls each listener in list order. Registration and dispatch share the notifier's
 * monitor and a dispatching flag. When a listener registers or unregisters from inside a callback,
 * the list reference is swapped for a copy, so the running loop keeps iterating the old list.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Notifies message listeners of added, removed and changed messages.
 * 
 */
@Singleton
public class MessageNotifier {

    /**
     * The field is static, so every instance reads and replaces the same list.
     */
    private static List<MessageListener> listeners = Collections.synchronizedList(new ArrayList<MessageListener>());
    /**
     * True only while a Runnable is looping over listeners under this monitor. Add and remove hold
     * the same monitor, so they can see it true only when called from a listener callback on the
     * dispatching thread, since Java monitors are reentrant.
     */
    private boolean dispatching = false;

    @Inject
    public MessageNotifier() {
    }

    public synchronized void addListener(MessageListener listener) {
        if (listener != null) {
            // Changing the list being iterated would make the for-each loop throw
            // ConcurrentModificationException. The change goes to a copy instead, and it takes
            // effect from the next dispatch.
            if (dispatching) {
                listeners = new ArrayList<MessageListener>(listeners);
            }
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(MessageListener listener) {
        if (listener != null) {
            if (dispatching) {
                listeners = new ArrayList<MessageListener>(listeners);
            }
            listeners.remove(listener);
        }
    }

    /**
     * Returns before any listener runs. The message is delivered as a one-element list with
     * DataType.NORMAL.
     */
    public void postAdded(final Message message) {
        if (null != message) {
            final ArrayList<Message> newList = wrapInList(message);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageNotifier.this) {
                        dispatching = true;
                        for (MessageListener listener : listeners) {
                            listener.onAdded(newList, MessageListener.DataType.NORMAL);
                        }
                        dispatching = false;
                    }
                }
            });
        }
    }

    /**
     * The same list instance goes to every listener. Changes made to it by the caller or by an
     * earlier listener are visible to later listeners.
     */
    public void postMessages(final ArrayList<Message> list, final MessageListener.DataType type) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageNotifier.this) {
                        dispatching = true;
                        for (MessageListener listener : listeners) {
                            listener.onAdded(list, type);
                        }
                        dispatching = false;
                    }
                }
            });
        }
    }

    /**
     * Like postAdded, but calls onRemoved with a one-element list.
     */
    public void postRemoved(final Message message) {
        if (null != message) {
            final ArrayList<Message> newList = wrapInList(message);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageNotifier.this) {
                        dispatching = true;
                        for (MessageListener listener : listeners) {
                            listener.onRemoved(newList);
                        }
                        dispatching = false;
                    }
                }
            });
        }
    }

    public void postRemovedMessages(final ArrayList<Message> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageNotifier.this) {
                        dispatching = true;
                        for (MessageListener listener : listeners) {
                            listener.onRemoved(list);
                        }
                        dispatching = false;
                    }
                }
            });
        }
    }

    /**
     * Like postAdded, but calls onChanged with a one-element list.
     */
    public void postUpdated(final Message message) {
        if (null != message) {
            final ArrayList<Message> newList = wrapInList(message);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageNotifier.this) {
                        dispatching = true;
                        for (MessageListener listener : listeners) {
                            listener.onChanged(newList);
                        }
                        dispatching = false;
                    }
                }
            });
        }
    }

    /**
     * Read-state changes reach listeners through the same onChanged callback that postUpdated
     * uses.
     */
    public void postReadMessages(final ArrayList<Message> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageNotifier.this) {
                        dispatching = true;
                        for (MessageListener listener : listeners) {
                            listener.onChanged(list);
                        }
                        dispatching = false;
                    }
                }
            });
        }
    }

    private ArrayList<Message> wrapInList(Message message) {
        ArrayList<Message> list = new ArrayList<Message>();
        list.add(message);
        return list;
    }
}
