/*
 * Dagger binding for the singleton MessagePrivateTagUpdater. attach requests the context binding,
 * and getDependencies reports it as the single member-injection dependency. get builds an updater
 * with its default constructor and assigns mIMContext in injectMembers. The context binding is
 * null until attach runs, so attach must precede get.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessagePrivateTagUpdater$$InjectAdapter extends Binding<MessagePrivateTagUpdater> implements MembersInjector<MessagePrivateTagUpdater>, Provider<MessagePrivateTagUpdater> {
  private Binding<ImContext> mIMContext;

  public MessagePrivateTagUpdater$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater", "members/com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater", true, MessagePrivateTagUpdater.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessagePrivateTagUpdater.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public MessagePrivateTagUpdater get() {
    // Construction needs no injected arguments; all dependencies arrive afterwards through
    // injectMembers.
    MessagePrivateTagUpdater result = new MessagePrivateTagUpdater();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessagePrivateTagUpdater object) {
    // This context later supplies the executor used for the RpcTask that applies each tag notice.
    object.mIMContext = mIMContext.get();
  }

}
