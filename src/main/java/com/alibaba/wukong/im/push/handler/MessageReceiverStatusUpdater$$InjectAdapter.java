/*
 * Dagger 1 binding that builds a MessageReceiverStatusUpdater and fills its injected context
 * field. The linker calls attach first to resolve the context binding, and getDependencies reports
 * that binding so the graph can be checked. Then get creates the object with the no-argument
 * constructor and hands it to injectMembers, which reads the context from the resolved binding.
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
public final class MessageReceiverStatusUpdater$$InjectAdapter extends Binding<MessageReceiverStatusUpdater> implements MembersInjector<MessageReceiverStatusUpdater>, Provider<MessageReceiverStatusUpdater> {
  private Binding<ImContext> mIMContext;

  public MessageReceiverStatusUpdater$$InjectAdapter() {
    // The first key is used to provide the object, the second to inject its members, and true
    // marks the binding as a singleton, so the graph keeps one instance.
    super("com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater", "members/com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater", true, MessageReceiverStatusUpdater.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageReceiverStatusUpdater.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public MessageReceiverStatusUpdater get() {
    MessageReceiverStatusUpdater result = new MessageReceiverStatusUpdater();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageReceiverStatusUpdater object) {
    // Needs attach to have run first; until then mIMContext is null.
    object.mIMContext = mIMContext.get();
  }
}
