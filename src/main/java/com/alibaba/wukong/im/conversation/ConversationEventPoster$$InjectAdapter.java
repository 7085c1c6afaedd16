/*
 * Dagger provider whose get creates a ConversationNotifier that has no dependencies, so no attach
 * or member injection is defined. The true constructor flag asks Dagger to keep one instance.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.im.ConversationNotifier;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides a new ConversationNotifier.
 */
public final class ConversationEventPoster$$InjectAdapter extends
        Binding<ConversationNotifier> implements Provider<ConversationNotifier> {

    public ConversationEventPoster$$InjectAdapter() {
        super("com.alibaba.wukong.im.conversation.ConversationEventPoster",
                "members/com.alibaba.wukong.im.conversation.ConversationEventPoster", true,
                ConversationNotifier.class);
    }

    @Override
    public ConversationNotifier get() {
        ConversationNotifier result = new ConversationNotifier();
        return result;
    }

}
