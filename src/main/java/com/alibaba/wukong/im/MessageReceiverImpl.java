/*
 * Plain MessageReceiver holder whose public user and read-status fields are set directly and
 * returned unchanged.
 */
package com.alibaba.wukong.im;

public class MessageReceiverImpl implements MessageReceiver {
    public User mUser;
    public Message.ReadStatus mReadStatus;

    @Override
    public User user() {
        return mUser;
    }

    @Override
    public Message.ReadStatus readStatus() {
        return mReadStatus;
    }
}
