package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for ConversationInfoUpdater. The true passed to the constructor marks the binding
 * as a singleton.
 */
public final class ConversationInfoUpdater$$InjectAdapter
        extends Binding
        implements MembersInjector, Provider {
    private Binding<ImContext> mIMContext;

    @Override
    public Object get() {
        return newInstance();
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((ConversationInfoUpdater) instance);
    }

    public ConversationInfoUpdater$$InjectAdapter() {
        super("com.alibaba.wukong.im.push.handler.ConversationInfoUpdater",
                "members/com.alibaba.wukong.im.push.handler.ConversationInfoUpdater",
                true,
                ConversationInfoUpdater.class);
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
                ConversationInfoUpdater.class,
                getClass().getClassLoader());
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
        // The only dependency is field injection. The class has no constructor arguments.
        injectMembersBindings.add(mIMContext);
    }

    /**
     * Each call builds a new instance. Singleton scoping is applied by Dagger around this binding.
     */
    public ConversationInfoUpdater newInstance() {
        ConversationInfoUpdater result = new ConversationInfoUpdater();
        injectFields(result);
        return result;
    }

    public void injectFields(ConversationInfoUpdater object) {
        object.mIMContext = mIMContext.get();
    }

}
