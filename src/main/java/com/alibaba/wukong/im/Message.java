/*
 * Declares the message contract and the integer codes stored for its states. Each enum keeps its
 * code in value, and typeValue hands that code out for storage. fromValue reads a code back by a
 * linear search over values(). A code it does not know falls back to a default, so loading a
 * stored code never fails.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A message exchanged in a {@link Conversation}. The enum codes below are what the message table
 * and the server store.
 */
public interface Message extends Serializable, Comparable<Message> {

    /**
     * Codes 0 to 3 in declaration order; typeValue and fromValue convert in both directions.
     */
    public enum MessageStatus {
        OFFLINE(0), SENDING(1), SENT(2), DELETED(3);

        /**
         * Set by the constructor, so a constant's stored code cannot change at run time.
         */
        private final int value;

        private MessageStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * An unknown code gives OFFLINE.
         */
        public static MessageStatus fromValue(int value) {
            for (MessageStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return OFFLINE;
        }
    }

    /**
     * COMMON is 1 and SILENT is 2; no constant has 0, so a zero read from storage falls back.
     */
    public enum MessageType {
        COMMON(1), SILENT(2);

        private final int value;

        private MessageType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * An unknown code gives COMMON.
         */
        public static MessageType fromValue(int value) {
            for (MessageType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return COMMON;
        }
    }

    /**
     * SELF is the only constant, so fromValue gives SELF for every code, known or not.
     */
    public enum CreatorType {
        SELF(1);

        private final int value;

        private CreatorType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        public static CreatorType fromValue(int value) {
            for (CreatorType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return SELF;
        }
    }

    /**
     * Codes 1 to 3. Unlike the other enums here, the fallback is not the first constant.
     */
    public enum ReadStatus {
        READ(1), UNREAD(2), UNDELIVERED(3);

        private final int value;

        private ReadStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * An unknown code gives UNREAD.
         */
        public static ReadStatus fromValue(int value) {
            for (ReadStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return UNREAD;
        }
    }

    public Conversation conversation();

    public long messageId();

    public String localId();

    /**
     * The outcome arrives through callback, not as a return value, like every method below that
     * takes a Callback.
     */
    public void sendTo(Conversation conversation, Callback<Message> callback);

    public int sendProgress();

    public long senderId();

    public MessageType messageType();

    public CreatorType creatorType();

    public long createdAt();

    public int unReadCount();

    public int receiverCount();

    public void read();

    public boolean allReceiversRead();

    public boolean iHaveRead();

    public void delete(Callback<Void> callback);

    public MessageStatus status();

    public long tag();

    public String extension(String key);

    public long privateTag();

    public void updatePrivateTag(long tag);

    public String privateExtension(String key);

    public void updatePrivateExtension(String key, String value);

    public void updateExtension(Map<String, String> extension);

    public void unreadMembers(Callback<List<MessageReceiver>> callback);

    public MessageContent messageContent();

    public AudioStreamController getAudioStreamController();

    public boolean isAt();

    public Map<Long, String> atOpenIds();

    public void updateLocalExtras(Map<String, String> extras);

    public Map<String, String> localExtras();

    public void messageReceivers(Callback<List<MessageReceiver>> callback);

    public void compareOffset(Message message, CreatorType type, Callback<Integer> callback);

    public void getOffsetMessage(int offset, CreatorType type, boolean isContinued, Callback<Message> callback);
}
