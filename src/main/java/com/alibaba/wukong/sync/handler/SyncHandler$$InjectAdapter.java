/*
 * Supplies SyncHandler instances to the Dagger object graph. attach looks up one binding per
 * dependency, getDependencies reports them to the graph, and get builds a new SyncHandler and
 * fills its fields through injectMembers. attach must run before get or injectMembers, because the
 * three binding fields stay null until then.
 */
package com.alibaba.wukong.sync.handler;

import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.sync.impl.SyncEventPoster;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SyncHandler$$InjectAdapter extends Binding<com.alibaba.wukong.sync.handler.SyncHandler> implements Provider<com.alibaba.wukong.sync.handler.SyncHandler>, MembersInjector<com.alibaba.wukong.sync.handler.SyncHandler> {
    private Binding<ImContext> mIMContext;
    private Binding<Lazy<SyncEventPoster>> mSyncEventPoster;
    private Binding<ReceiverMessageHandler> mReceiverHandlerBinding;

    /**
     * The arguments are the provide key, the members key, the singleton flag (true) and the class
     * the binding belongs to.
     */
    public SyncHandler$$InjectAdapter() {
        super("com.alibaba.wukong.sync.handler.SyncHandler", "members/com.alibaba.wukong.sync.handler.SyncHandler", true, com.alibaba.wukong.sync.handler.SyncHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", com.alibaba.wukong.sync.handler.SyncHandler.class, getClass().getClassLoader());
        mSyncEventPoster = (Binding<Lazy<SyncEventPoster>>)linker.requestBinding("dagger.Lazy<com.alibaba.wukong.sync.impl.SyncEventPoster>", com.alibaba.wukong.sync.handler.SyncHandler.class, getClass().getClassLoader());
        // The "members/" key with the last two flags false and true asks only for the supertype's
        // member injector, not for a provider.
        mReceiverHandlerBinding = (Binding<ReceiverMessageHandler>)linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", com.alibaba.wukong.sync.handler.SyncHandler.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings go into the members set and none into the get set, because get() uses
        // the no-argument constructor and needs them only for field injection.
        injectMembersBindings.add(mIMContext);
        injectMembersBindings.add(mSyncEventPoster);
        injectMembersBindings.add(mReceiverHandlerBinding);
    }

    @Override
    public com.alibaba.wukong.sync.handler.SyncHandler get() {
        com.alibaba.wukong.sync.handler.SyncHandler result = new com.alibaba.wukong.sync.handler.SyncHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.alibaba.wukong.sync.handler.SyncHandler object) {
        object.mIMContext = mIMContext.get();
        // This stores the Lazy wrapper, so no SyncEventPoster is created until the handler calls
        // get() on it.
        object.mSyncEventPoster = mSyncEventPoster.get();
        // Fills the fields inherited from ReceiverMessageHandler after SyncHandler's own fields.
        mReceiverHandlerBinding.injectMembers(object);
    }

}
