/*
 * Dagger provider binding registered under the MessageEventPoster keys. Each get call builds a new
 * MessageNotifier with its no-argument constructor; the binding declares no dependencies and
 * injects no members.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.MessageNotifier;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MessageEventPoster$$InjectAdapter extends Binding<MessageNotifier>
        implements Provider<MessageNotifier> {
    public MessageEventPoster$$InjectAdapter() {
        super(
                    "com.alibaba.wukong.im.message.MessageEventPoster",
                    "members/com.alibaba.wukong.im.message.MessageEventPoster", true,
                    MessageNotifier.class);
    }

    @Override public MessageNotifier get() {
        MessageNotifier result = new MessageNotifier();
        return result;
    }
}
