/*
 * Sends conversation events to two listener lists shared by every instance. Added and removed
 * events go to ConversationListener, and field changes go to ConversationChangeListener. Each
 * public post method either wraps one conversation in a fresh list or passes the caller's list
 * through. It drops null or empty input, then queues a Runnable through
 * CallbackUtils.runOnUiThread. That Runnable takes the class lock, sets the shared dispatching
 * flag and calls every listener in order. Adding or removing a listener while the flag is set
 * swaps in a copy of the list, so the loop already running keeps iterating the old one.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notifies conversation listeners of added and removed conversations and of changed fields, always
 * on the UI thread.
 */
public class ConversationNotifier {

    /**
     * Private event codes used only to pick the callback in postChangedList's switch, so their
     * values only need to be distinct; NOTIFICATION is the one code with no case of its own and
     * falls to the default branch.
     */
    private static final int TITLE = 0;
    private static final int ICON = 1;
    private static final int MEMBER_COUNT = 2;
    private static final int UNREAD_COUNT = 3;
    private static final int DRAFT = 4;
    private static final int LATEST_MESSAGE = 5;
    private static final int TOP = 6;
    private static final int AT_ME = 7;
    private static final int STATUS = 8;
    private static final int EXTENSION = 9;
    private static final int LOCAL_EXTRAS = 10;
    private static final int TAG = 11;
    private static final int NOTIFICATION = 12;

    /**
     * Static, like MessageNotifier's list, so the notifiers the adapter builds share listeners.
     */
    private static List<ConversationChangeListener> changeListeners = Collections.synchronizedList(new ArrayList<ConversationChangeListener>());
    /**
     * Added/removed listeners, shared by all instances and guarded, like changeListeners, by the
     * ConversationNotifier class lock.
     */
    private static List<ConversationListener> listeners = Collections.synchronizedList(new ArrayList<ConversationListener>());
    /**
     * True only while a Runnable is looping over a list under the class lock; one flag serves both
     * lists, and the add and remove methods read it to decide whether to copy first.
     */
    private static boolean dispatching = false;

    public ConversationNotifier() {
    }

    /**
     * The dispatch loop holds this same class lock, so a call from another thread waits until any
     * dispatch in progress ends; a call that sees dispatching set can only come from inside a
     * listener callback on that same thread, because the monitor is reentrant.
     */
    public void addChangeListener(ConversationChangeListener listener) {
        synchronized (ConversationNotifier.class) {
            if (listener != null) {
                if (dispatching) {
                    // Replacing the field with a copy leaves untouched the list the for-each loop
                    // is iterating, so adding from within a callback does not throw
                    // ConcurrentModificationException; the new listener is first called on the
                    // next post.
                    changeListeners = new ArrayList<ConversationChangeListener>(changeListeners);
                }
                changeListeners.add(listener);
            }
        }
    }

    /**
     * A null listener is ignored; removing one that is not registered changes nothing, and a
     * listener added twice needs two removals, since remove drops only the first match.
     */
    public void removeChangeListener(ConversationChangeListener listener) {
        synchronized (ConversationNotifier.class) {
            if (listener != null) {
                if (dispatching) {
                    changeListeners = new ArrayList<ConversationChangeListener>(changeListeners);
                }
                changeListeners.remove(listener);
            }
        }
    }

    /**
     * Same locking and copy-on-dispatch rules as addChangeListener, applied to the added/removed
     * list.
     */
    public void addListener(ConversationListener listener) {
        synchronized (ConversationNotifier.class) {
            if (listener != null) {
                if (dispatching) {
                    listeners = new ArrayList<ConversationListener>(listeners);
                }
                // There is no duplicate check, so a listener added twice is called twice for each
                // post.
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ConversationListener listener) {
        synchronized (ConversationNotifier.class) {
            if (listener != null) {
                if (dispatching) {
                    listeners = new ArrayList<ConversationListener>(listeners);
                }
                listeners.remove(listener);
            }
        }
    }

    /**
     * A null conversation posts nothing; otherwise listeners receive a one-element list.
     */
    public void postConversationAdded(Conversation conversation) {
        if (conversation != null) {
            postConversations(true, wrapInList(conversation));
        }
    }

    /**
     * The caller's list itself is handed to every listener, not a copy, and the callbacks run
     * later on the UI thread, so listeners see any change made to it after posting.
     */
    public void postConversationsAdded(List<Conversation> list) {
        postConversations(true, list);
    }

    public void postConversationRemoved(Conversation conversation) {
        if (conversation != null) {
            postConversations(false, wrapInList(conversation));
        }
    }

    public void postConversationsRemoved(List<Conversation> list) {
        postConversations(false, list);
    }

    /**
     * Reported as a status change, so listeners get onStatusChanged; there is no separate kick-out
     * callback.
     */
    public void postKickedOut(Conversation conversation) {
        postChanged(STATUS, conversation);
    }

    public void postTitleChanged(Conversation conversation) {
        postChanged(TITLE, conversation);
    }

    public void postIconChanged(Conversation conversation) {
        postChanged(ICON, conversation);
    }

    public void postMemberCountChanged(Conversation conversation) {
        postChanged(MEMBER_COUNT, conversation);
    }

    public void postUnreadCountChanged(Conversation conversation) {
        postChanged(UNREAD_COUNT, conversation);
    }

    /**
     * Batch form of postUnreadCountChanged: each change listener gets a single
     * onUnreadCountChanged call with the whole list.
     */
    public void postUnreadCountsCleared(List<Conversation> list) {
        postChangedList(UNREAD_COUNT, list);
    }

    public void postDraftChanged(Conversation conversation) {
        postChanged(DRAFT, conversation);
    }

    public void postLastMessageChanged(Conversation conversation) {
        postChanged(LATEST_MESSAGE, conversation);
    }

    public void postLastMessagesChanged(List<Conversation> list) {
        postChangedList(LATEST_MESSAGE, list);
    }

    /**
     * Posted when a send fails, so the list shows the latest message's new status.
     */
    public void postConversationChanged(Conversation conversation) {
        // Uses the LATEST_MESSAGE code, so listeners receive onLatestMessageChanged, the same
        // callback as postLastMessageChanged.
        postChanged(LATEST_MESSAGE, conversation);
    }

    public void postTopChanged(Conversation conversation) {
        postChanged(TOP, conversation);
    }

    public void postAtStatusChanged(Conversation conversation) {
        postChanged(AT_ME, conversation);
    }

    public void postExtensionChanged(Conversation conversation) {
        postChanged(EXTENSION, conversation);
    }

    public void postLocalExtrasChanged(Conversation conversation) {
        postChanged(LOCAL_EXTRAS, conversation);
    }

    public void postTagChanged(Conversation conversation) {
        postChanged(TAG, conversation);
    }

    public void postNotificationChanged(Conversation conversation) {
        postChanged(NOTIFICATION, conversation);
    }

    /**
     * Single-conversation path into postChangedList; for example, postTitleChanged(c) ends as one
     * onTitleChanged([c]) call per change listener.
     */
    private void postChanged(int event, Conversation conversation) {
        if (conversation != null) {
            postChangedList(event, wrapInList(conversation));
        }
    }

    /**
     * A null or empty list posts nothing.
     */
    private void postChangedList(final int event, final List<Conversation> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Returns before any listener runs; the empty check above happens on the posting thread.
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holding the class lock across the whole loop keeps add and remove calls from
                // other threads out until every listener has been called, so callbacks run with
                // the lock held.
                synchronized (ConversationNotifier.class) {
                    dispatching = true;
                    for (ConversationChangeListener listener : changeListeners) {
                        switch (event) {
                            case TITLE:
                                listener.onTitleChanged(list);
                                break;
                            case ICON:
                                listener.onIconChanged(list);
                                break;
                            case MEMBER_COUNT:
                                listener.onMemberCountChanged(list);
                                break;
                            case UNREAD_COUNT:
                                listener.onUnreadCountChanged(list);
                                break;
                            case DRAFT:
                                listener.onDraftChanged(list);
                                break;
                            case LATEST_MESSAGE:
                                listener.onLatestMessageChanged(list);
                                break;
                            case TOP:
                                listener.onTopChanged(list);
                                break;
                            case AT_ME:
                                listener.onAtMeStatusChanged(list);
                                break;
                            case STATUS:
                                listener.onStatusChanged(list);
                                break;
                            case EXTENSION:
                                listener.onExtensionChanged(list);
                                break;
                            case LOCAL_EXTRAS:
                                listener.onLocalExtrasChanged(list);
                                break;
                            case TAG:
                                listener.onTagChanged(list);
                                break;
                            // NOTIFICATION is the only defined code that reaches here, and
                            // postNotificationChanged depends on this branch.
                            default:
                                listener.onNotificationChanged(list);
                                break;
                        }
                    }
                    // Cleared after the last listener, so later add and remove calls change the
                    // list in place again instead of copying.
                    dispatching = false;
                }
            }
        });
    }

    /**
     * added chooses between onAdded and onRemoved; the lock, flag and copy rules are the same as
     * in postChangedList.
     */
    private void postConversations(final boolean added, final List<Conversation> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ConversationNotifier.class) {
                    dispatching = true;
                    for (ConversationListener listener : listeners) {
                        if (added) {
                            listener.onAdded(list);
                        } else {
                            listener.onRemoved(list);
                        }
                    }
                    dispatching = false;
                }
            }
        });
    }

    /**
     * Builds a fresh mutable list on every call, so no two posts share a list object.
     */
    private List<Conversation> wrapInList(Conversation conversation) {
        List<Conversation> list = new ArrayList<Conversation>();
        list.add(conversation);
        return list;
    }
}
