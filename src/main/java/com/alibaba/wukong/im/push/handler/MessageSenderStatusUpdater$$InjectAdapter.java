/*
 * Dagger 1 binding that builds a MessageSenderStatusUpdater and fills its context field. attach
 * resolves the context binding, and getDependencies reports it for the graph. get then creates the
 * object with the no-argument constructor and hands it to injectMembers.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for objects which supports member injections.
 * 
 */
public final class MessageSenderStatusUpdater$$InjectAdapter extends Binding<MessageSenderStatusUpdater> implements MembersInjector<MessageSenderStatusUpdater>, Provider<MessageSenderStatusUpdater> {
  private Binding<ImContext> mIMContext;

  public MessageSenderStatusUpdater$$InjectAdapter() {
    // Provide key, members key and singleton flag, so the graph keeps one updater.
    super("com.alibaba.wukong.im.push.handler.MessageSenderStatusUpdater", "members/com.alibaba.wukong.im.push.handler.MessageSenderStatusUpdater", true, MessageSenderStatusUpdater.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageSenderStatusUpdater.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public MessageSenderStatusUpdater get() {
    MessageSenderStatusUpdater result = new MessageSenderStatusUpdater();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageSenderStatusUpdater object) {
    // Needs attach to have run; before that mIMContext is null.
    object.mIMContext = mIMContext.get();
  }
}
