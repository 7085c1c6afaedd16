/*
 * Dagger binding for SyncService. attach requests bindings for the ImContext and for lazy SyncRpc
 * and SyncEventPoster, and getDependencies lists all three as member-injection dependencies. get
 * constructs a SyncService, then injectMembers assigns the three fields. The Lazy wrappers delay
 * creating SyncRpc and SyncEventPoster until SyncService first calls get on them. attach must run
 * before get or injectMembers.
 */
package com.alibaba.wukong.sync;

import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.sync.impl.SyncEventPoster;
import com.alibaba.wukong.sync.impl.SyncRpc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds resources used by a graph of objects.
 */
public final class SyncService$$InjectAdapter extends Binding<SyncService> implements MembersInjector<SyncService>, Provider<SyncService> {
  private Binding<ImContext> mIMContext;
  /**
   * Holds a binding for the Lazy wrapper itself, so the SyncRpc instance is created only when the
   * wrapper's get is first called.
   */
  private Binding<dagger.Lazy<SyncRpc>> mSyncRpc;
  private Binding<dagger.Lazy<SyncEventPoster>> mSyncEventPoster;

  public SyncService$$InjectAdapter() {
    super("com.alibaba.wukong.sync.SyncService", "members/com.alibaba.wukong.sync.SyncService", true, SyncService.class);
  }

  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", SyncService.class, SyncService$$InjectAdapter.class.getClassLoader());
    mSyncRpc = (Binding<dagger.Lazy<SyncRpc>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.sync.impl.SyncRpc>", SyncService.class, SyncService$$InjectAdapter.class.getClassLoader());
    mSyncEventPoster = (Binding<dagger.Lazy<SyncEventPoster>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.sync.impl.SyncEventPoster>", SyncService.class, SyncService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
    injectMembersBindings.add(mSyncRpc);
    injectMembersBindings.add(mSyncEventPoster);
  }

  @Override
  public SyncService get() {
    SyncService result = new SyncService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SyncService object) {
    // The fields are assigned after the constructor and field initializers have run, so neither
    // can use them.
    object.mIMContext = mIMContext.get();
    object.mSyncRpc = mSyncRpc.get();
    object.mSyncEventPoster = mSyncEventPoster.get();
  }
}
