/*
 * Dagger binding registered under the com.alibaba.wukong.im.user.AliasReceiveHandler key whose get
 * constructs and injects an AliasSyncHandler. injectMembers sets no fields itself; it only hands
 * the object to the members-only binding of SyncReceiveHandler, so the superclass fields are
 * filled. attach must run before get to resolve that binding, and getDependencies reports it as
 * the only member-injection dependency.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.AliasSyncHandler;
import com.alibaba.wukong.sync.SyncReceiveHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AliasReceiveHandler$$InjectAdapter extends Binding<AliasSyncHandler>
    implements MembersInjector<AliasSyncHandler>, Provider<AliasSyncHandler> {
  private Binding<SyncReceiveHandler> syncReceiveHandlerBinding;

  @Override
public AliasSyncHandler get() {
AliasSyncHandler result = new AliasSyncHandler();
injectMembers(result);
return result;
}

@Override
public void injectMembers(AliasSyncHandler object) {
syncReceiveHandlerBinding.injectMembers(object);
}

  public AliasReceiveHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.user.AliasReceiveHandler", "members/com.alibaba.wukong.im.user.AliasReceiveHandler", true, AliasSyncHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    syncReceiveHandlerBinding = (Binding<SyncReceiveHandler>) linker.requestBinding("members/com.alibaba.wukong.sync.SyncReceiveHandler", AliasSyncHandler.class, getClass().getClassLoader(), false, true) ;
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(syncReceiveHandlerBinding) ;
  }
}
