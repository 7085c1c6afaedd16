/*
 * Holds the MessageListener registrations and deletes messages by conversation id and message ids,
 * with results delivered through Callback.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

/**
 * Message-level operations that are not bound to one message object.
 */
public interface MessageService {

    public void addMessageListener(MessageListener listener);

    public void removeMessageListener(MessageListener listener);

    /**
     * The ids come last as varargs, so any number of them can be passed after the callback and
     * conversation id.
     */
    public void removeMessages(Callback<Void> callback, String cid, Long... messageIds);

    public void removeLocalMessages(Callback<Void> callback, String cid, Long... messageIds);

    public void setMessageProxy(MessageProxy proxy);
}
