/*
 * Builds and fills ReconnectHandler instances for Dagger's runtime graph. attach resolves one
 * binding per injected field, plus a members binding for the ReceiverMessageHandler superclass.
 * getDependencies reports those bindings to the graph, and get or injectMembers copy their values
 * into the handler's fields. attach must run before get or injectMembers, because every binding
 * field stays null until it does.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.user.UserConverter;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ReconnectHandler>} implementation which satisfies
 * Dagger's required API contracts.
 */
public final class ReconnectHandler$$InjectAdapter extends Binding<ReconnectHandler>
        implements MembersInjector<ReconnectHandler>, Provider<ReconnectHandler> {
    /**
     * Each field holds the binding resolved in attach for one injected field of ReconnectHandler;
     * the last one injects the superclass's members.
     */
    private Binding<ImContext> mIMContext;
    private Binding<Lazy<UserConverter>> userConverterBinding;
    private Binding<Lazy<ConversationInfoUpdater>> conversationInfoUpdaterBinding;
    private Binding<Lazy<MessagePrivateTagUpdater>> privateTagUpdaterBinding;
    private Binding<Lazy<MessageSenderStatusUpdater>> senderStatusUpdaterBinding;
    private Binding<Lazy<ConversationPrivateUpdater>> conversationPrivateUpdaterBinding;
    private Binding<Lazy<MessageInfoUpdater>> messageInfoUpdaterBinding;
    private Binding<ReceiverMessageHandler> superMembersBinding;

    public ReconnectHandler$$InjectAdapter() {
        // Registers the provide key and the members key for ReconnectHandler; true marks the
        // binding as a singleton, matching the @Singleton on the class.
        super("com.alibaba.wukong.im.push.handler.ReconnectHandler", "members/com.alibaba.wukong.im.push.handler.ReconnectHandler", true, ReconnectHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", ReconnectHandler.class, getClass().getClassLoader());
        userConverterBinding = (Binding<Lazy<UserConverter>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserConverter>", ReconnectHandler.class, getClass().getClassLoader());
        conversationInfoUpdaterBinding = (Binding<Lazy<ConversationInfoUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.ConversationInfoUpdater>", ReconnectHandler.class, getClass().getClassLoader());
        privateTagUpdaterBinding = (Binding<Lazy<MessagePrivateTagUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater>", ReconnectHandler.class, getClass().getClassLoader());
        senderStatusUpdaterBinding = (Binding<Lazy<MessageSenderStatusUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessageSenderStatusUpdater>", ReconnectHandler.class, getClass().getClassLoader());
        conversationPrivateUpdaterBinding = (Binding<Lazy<ConversationPrivateUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.ConversationPrivateUpdater>", ReconnectHandler.class, getClass().getClassLoader());
        messageInfoUpdaterBinding = (Binding<Lazy<MessageInfoUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessageInfoUpdater>", ReconnectHandler.class, getClass().getClassLoader());
        // The members/ key asks only for field injection into an existing object, not for a new
        // instance; passing false lets the superclass have no injectable members without the link
        // failing.
        superMembersBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", ReconnectHandler.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All bindings go into injectMembersBindings rather than getBindings, since every one is
        // used for field injection and the constructor takes no arguments.
        injectMembersBindings.add(mIMContext);
        injectMembersBindings.add(userConverterBinding);
        injectMembersBindings.add(conversationInfoUpdaterBinding);
        injectMembersBindings.add(privateTagUpdaterBinding);
        injectMembersBindings.add(senderStatusUpdaterBinding);
        injectMembersBindings.add(conversationPrivateUpdaterBinding);
        injectMembersBindings.add(messageInfoUpdaterBinding);
        injectMembersBindings.add(superMembersBinding);
    }

    @Override
    public ReconnectHandler get() {
        // The protected no-argument constructor is reachable here because the adapter sits in the
        // same package.
        ReconnectHandler result = new ReconnectHandler();
        injectFields(result);
        return result;
    }

    @Override
    public void injectMembers(ReconnectHandler object) {
        injectFields(object);
    }

    private void injectFields(ReconnectHandler object) {
        // The Lazy fields receive wrappers only; each updater or converter is created on the first
        // get() of its Lazy, so a reconnect push that never needs it never builds it.
        object.mIMContext = mIMContext.get();
        object.mUserConverter = userConverterBinding.get();
        object.mConversationInfoUpdater = conversationInfoUpdaterBinding.get();
        object.mMessagePrivateTagUpdater = privateTagUpdaterBinding.get();
        object.mMessageSenderStatusUpdater = senderStatusUpdaterBinding.get();
        object.mConversationPrivateUpdater = conversationPrivateUpdaterBinding.get();
        object.mMessageInfoUpdater = messageInfoUpdaterBinding.get();
        // Superclass members are injected after this class's own fields, for both the get and
        // injectMembers paths.
        superMembersBinding.injectMembers(object);
    }

}
