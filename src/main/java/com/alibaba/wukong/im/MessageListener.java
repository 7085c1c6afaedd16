/*
 * Receives changes to the local message store in batches. onAdded also carries a DataType with
 * each batch.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told about messages added to, removed from or changed in the local store.
 */
public interface MessageListener {

    /**
     * NORMAL for messages that arrive one by one, RECONNECT for the catch-up after a reconnect.
     */
    public enum DataType {
        NORMAL, RECONNECT
    }

    public void onAdded(List<Message> messages, DataType type);

    public void onRemoved(List<Message> messages);

    public void onChanged(List<Message> messages);
}
