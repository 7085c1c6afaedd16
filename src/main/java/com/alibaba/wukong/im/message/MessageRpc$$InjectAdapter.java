/*
 * Lets Dagger create a MessageRpc and fill its two injected fields. attach asks the Linker for the
 * bindings, getDependencies reports both as member-injection dependencies, and get builds the
 * object with its no-argument constructor and then runs injectMembers. attach has to run before
 * get or injectMembers, because both binding fields are null until then.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.user.UserConverter;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for objects which supports member injections.
 * 
 */
public final class MessageRpc$$InjectAdapter extends Binding<MessageRpc> implements MembersInjector<MessageRpc>, Provider<MessageRpc> {
  private Binding<ImContext> mIMContext;
  private Binding<Lazy<UserConverter>> userConverterBinding;

  public MessageRpc$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation on
    // MessageRpc.
    super("com.alibaba.wukong.im.message.MessageRpc", "members/com.alibaba.wukong.im.message.MessageRpc", true, MessageRpc.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    userConverterBinding = (Binding<Lazy<UserConverter>>)linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserConverter>", MessageRpc.class, getClass().getClassLoader());
    mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageRpc.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userConverterBinding);
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public MessageRpc get() {
    MessageRpc result = new MessageRpc();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageRpc object) {
    // The Lazy wrapper itself is stored, so the UserConverter is only resolved when MessageRpc
    // first calls get on it.
    object.mUserConverter = userConverterBinding.get();
    object.mIMContext = mIMContext.get();
  }
}
