package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for DevStatusHandler. It injects the context and then the fields of
 * ReceiverMessageHandler.
 */
public final class DevStatusHandler$$InjectAdapter
        extends Binding
        implements MembersInjector, Provider {
    private Binding<ImContext> mIMContext;
    private Binding<ReceiverMessageHandler> receiverHandlerBinding;

    @Override
    public Object get() {
        return newInstance();
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((DevStatusHandler) instance);
    }

    public DevStatusHandler$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.DevStatusHandler",
                "members/com.alibaba.wukong.im.push.handler.DevStatusHandler",
                true,
                DevStatusHandler.class);
    }

    /**
     * Used internally to link bindings/providers together at run time.
     *
     * @param linker the linker that gives the adapter access to the graph.
     */
    @Override
    public void attach(Linker linker) {
        // The context is resolved by this key string. The key must match the one its provider
        // registers, or linking fails.
        mIMContext = (Binding<ImContext>) linker.requestBinding(
                "com.alibaba.wukong.im.context.IMContext",
                DevStatusHandler.class,
                getClass().getClassLoader());
        // The trailing flags are mustHaveInjections false and library true. The superclass may
        // therefore have no injectable members without failing the graph.
        receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding(
                "members/com.laiwang.idl.client.push.ReceiverMessageHandler",
                DevStatusHandler.class, getClass().getClassLoader(),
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
        injectMembersBindings.add(mIMContext);
        injectMembersBindings.add(receiverHandlerBinding);
    }

    public DevStatusHandler newInstance() {
        // Works only from this package, because the handler constructor is protected.
        DevStatusHandler result = new DevStatusHandler();
        injectFields(result);
        return result;
    }

    /**
     * The subclass field is injected before the superclass members. Both are needed before
     * onReceived can run.
     */
    public void injectFields(DevStatusHandler object) {
        object.mIMContext = mIMContext.get();
        receiverHandlerBinding.injectMembers(object);
    }

}
