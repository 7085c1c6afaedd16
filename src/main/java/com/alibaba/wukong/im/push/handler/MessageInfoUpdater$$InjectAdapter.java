/*
 * Dagger binding for the singleton MessageInfoUpdater. attach requests the context binding, and
 * getDependencies lists it as the only member-injection dependency. get creates an updater with
 * the default constructor and fills mIMContext through injectMembers. attach has to run before
 * get, since the context binding is null until then.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessageInfoUpdater$$InjectAdapter extends Binding<MessageInfoUpdater> implements MembersInjector<MessageInfoUpdater>, Provider<MessageInfoUpdater> {
  private Binding<ImContext> mIMContext;

  public MessageInfoUpdater$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.MessageInfoUpdater", "members/com.alibaba.wukong.im.push.handler.MessageInfoUpdater", true, MessageInfoUpdater.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageInfoUpdater.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public MessageInfoUpdater get() {
    // No constructor arguments are required, so getBindings stays empty.
    MessageInfoUpdater result = new MessageInfoUpdater();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageInfoUpdater object) {
    // The context supplied here provides the executor that MessageInfoUpdater hands to each
    // RpcTask it creates.
    object.mIMContext = mIMContext.get();
  }

}
