/*
 * Dagger 1 binding that builds and injects MessageHandler. attach must run before any injection:
 * it resolves the bindings for the ImContext key, for Lazy<UserConverter> and for members
 * injection of the ReceiverMessageHandler superclass. newInstance and injectMembers both go
 * through injectFields, which sets the handler's two fields and then lets the superclass binding
 * inject its own members.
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

public final class MessageHandler$$InjectAdapter
        extends Binding
        implements MembersInjector, Provider {
    private Binding<ImContext> mIMContext;
    private Binding<Lazy<UserConverter>> userConverterBinding;
    private Binding<ReceiverMessageHandler> receiverHandlerBinding;

    @Override
    public Object get() {
        return newInstance();
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((MessageHandler) instance);
    }

    public MessageHandler$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the @Singleton on
        // MessageHandler.
        super("com.alibaba.wukong.im.push.handler.MessageHandler",
                "members/com.alibaba.wukong.im.push.handler.MessageHandler",
                true,
                MessageHandler.class);
    }

    /**
     * Used internally to link bindings/providers together at run time.
     *
     * @param linker the linker that gives the adapter access to the graph.
     */
    @Override
    public void attach(Linker linker) {
        mIMContext = (Binding<ImContext>) linker.requestBinding(
                "com.alibaba.wukong.im.context.IMContext",
                MessageHandler.class,
                getClass().getClassLoader());
        userConverterBinding = (Binding<Lazy<UserConverter>>) linker.requestBinding(
                "dagger.Lazy<com.alibaba.wukong.im.user.UserConverter>",
                MessageHandler.class,
                getClass().getClassLoader());
        // Under Dagger 1's requestBinding, false means the superclass need not have injectable
        // members, and true marks the request as coming from a library.
        receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
                "members/com.laiwang.idl.client.push.ReceiverMessageHandler",
                MessageHandler.class, getClass().getClassLoader(),
                false, true);
    }

    /**
     * Used internally gather a complete list of the static and injected
     * dependencies of this adapter.
     *
     * @param getBindings        the injected dependencies of constructed bindings.
     * @param injectMembersBindings the injected dependencies of {@linkplain
     * dagger.MembersInjector members-injection only} bindings.
     */
    @Override
    public void getDependencies(Set getBindings, Set injectMembersBindings) {
        // All three bindings go into the members-injection set, because the constructor takes no
        // injected arguments and getBindings has nothing to add.
        injectMembersBindings.add(mIMContext);
        injectMembersBindings.add(userConverterBinding);
        injectMembersBindings.add(receiverHandlerBinding);
    }

    public MessageHandler newInstance() {
        MessageHandler result = new MessageHandler();
        injectFields(result);
        return result;
    }

    public void injectFields(MessageHandler object) {
        object.mIMContext = mIMContext.get();
        // Stores the Lazy wrapper itself, so the UserConverter is created only when the handler
        // first calls get on it.
        object.mUserConverter = userConverterBinding.get();
        // Runs after the subclass fields have been set.
        receiverHandlerBinding.injectMembers(object);
    }

}
