package com.alibaba.wukong.sync.impl;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Supplies SyncRpc to the object graph. attach resolves its one dependency, and get builds a new
 * SyncRpc and then sets mIMContext through injectMembers.
 */
public final class SyncRpc$$InjectAdapter extends Binding<com.alibaba.wukong.sync.impl.SyncRpc> implements Provider<SyncRpc>, MembersInjector<com.alibaba.wukong.sync.impl.SyncRpc> {
    private Binding<ImContext> mIMContext;

    public SyncRpc$$InjectAdapter() {
        super("com.alibaba.wukong.sync.impl.SyncRpc", "members/com.alibaba.wukong.sync.impl.SyncRpc", true, com.alibaba.wukong.sync.impl.SyncRpc.class);
    }

    @Override
    public void attach(Linker linker) {
        // The lookup is by this key string, with SyncRpc recorded as the class that requires it.
        mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", com.alibaba.wukong.sync.impl.SyncRpc.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed only as a member dependency, since construction itself takes no arguments.
        injectMembersBindings.add(mIMContext);
    }

    @Override
    public com.alibaba.wukong.sync.impl.SyncRpc get() {
        com.alibaba.wukong.sync.impl.SyncRpc result = new com.alibaba.wukong.sync.impl.SyncRpc();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.alibaba.wukong.sync.impl.SyncRpc object) {
        // Fails with NullPointerException if attach has not yet set mIMContext.
        object.mIMContext = mIMContext.get();
    }

}
