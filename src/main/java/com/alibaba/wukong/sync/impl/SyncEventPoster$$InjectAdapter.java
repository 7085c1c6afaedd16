/*
 * Provides SyncEventPoster with the singleton flag set; get calls the no-argument constructor and
 * injects nothing, so the adapter needs no attach or dependency list.
 */
package com.alibaba.wukong.sync.impl;

import com.alibaba.wukong.sync.impl.SyncEventPoster;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SyncEventPoster$$InjectAdapter extends Binding<com.alibaba.wukong.sync.impl.SyncEventPoster> implements Provider<SyncEventPoster> {

    public SyncEventPoster$$InjectAdapter() {
        super("com.alibaba.wukong.sync.impl.SyncEventPoster", "members/com.alibaba.wukong.sync.impl.SyncEventPoster", true, com.alibaba.wukong.sync.impl.SyncEventPoster.class);
    }

    @Override
    public com.alibaba.wukong.sync.impl.SyncEventPoster get() {
        com.alibaba.wukong.sync.impl.SyncEventPoster result = new com.alibaba.wukong.sync.impl.SyncEventPoster();
        return result;
    }

}
