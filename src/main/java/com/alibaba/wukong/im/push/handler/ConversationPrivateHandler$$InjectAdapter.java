package com.alibaba.wukong.im.push.handler;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for ConversationPrivateHandler. It injects the handler's own field and then the
 * fields of ReceiverMessageHandler.
 */
public final class ConversationPrivateHandler$$InjectAdapter
        extends Binding
        implements MembersInjector, Provider {
    private Binding<Lazy<ConversationPrivateUpdater>> updaterLazyBinding;
    private Binding<ReceiverMessageHandler> receiverHandlerBinding;

    @Override
    public Object get() {
        return newInstance();
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((ConversationPrivateHandler) instance);
    }

    public ConversationPrivateHandler$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.ConversationPrivateHandler",
                "members/com.alibaba.wukong.im.push.handler.ConversationPrivateHandler",
                true,
                ConversationPrivateHandler.class);
    }

    /**
     * Used internally to link bindings/providers together at run time.
     *
     * @param linker the linker that gives the adapter access to the graph.
     */
    @Override
    public void attach(Linker linker) {
        // The updater is requested as Lazy, so linking it does not create the updater.
        updaterLazyBinding = (Binding<Lazy<ConversationPrivateUpdater>>) linker.requestBinding(
                "dagger.Lazy<com.alibaba.wukong.im.push.handler.ConversationPrivateUpdater>",
                ConversationPrivateHandler.class,
                getClass().getClassLoader());
        // The trailing flags are mustHaveInjections false and library true. ReceiverMessageHandler
        // may therefore have no injectable members without failing the graph.
        receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
                "members/com.laiwang.idl.client.push.ReceiverMessageHandler",
                ConversationPrivateHandler.class, getClass().getClassLoader(),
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
        injectMembersBindings.add(updaterLazyBinding);
        injectMembersBindings.add(receiverHandlerBinding);
    }

    public ConversationPrivateHandler newInstance() {
        // Works only from this package, because the handler constructor is protected.
        ConversationPrivateHandler result = new ConversationPrivateHandler();
        injectFields(result);
        return result;
    }

    public void injectFields(ConversationPrivateHandler object) {
        // The subclass field is injected before the superclass members. Both are needed before
        // onReceived can run.
        object.mConversationPrivateUpdater = updaterLazyBinding.get();
        receiverHandlerBinding.injectMembers(object);
    }

}
