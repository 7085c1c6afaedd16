/*
 * Lets Dagger create a MessageServiceImpl and set its single injected ImContext field. attach
 * resolves the binding through the Linker, getDependencies lists it for member injection, and get
 * constructs the object and then calls injectMembers. attach has to run first, because mIMContext
 * is null until then.
 */
package com.alibaba.wukong.im.message;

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
public final class MessageServiceImpl$$InjectAdapter extends Binding<MessageServiceImpl> implements MembersInjector<MessageServiceImpl>, Provider<MessageServiceImpl> {
  private Binding<ImContext> mIMContext;

  public MessageServiceImpl$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on
    // MessageServiceImpl.
    super("com.alibaba.wukong.im.message.MessageServiceImpl", "members/com.alibaba.wukong.im.message.MessageServiceImpl", true, MessageServiceImpl.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageServiceImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public MessageServiceImpl get() {
    MessageServiceImpl result = new MessageServiceImpl();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageServiceImpl object) {
    object.mIMContext = mIMContext.get();
  }
}
