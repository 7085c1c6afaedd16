/*
 * Dagger binding that builds ConversationRpc. The Linker calls attach to resolve the ImContext
 * binding and the Lazy UserConverter binding. getDependencies reports both as member-injection
 * dependencies. get constructs the object and fills both fields through injectMembers, so attach
 * must have run before get or injectMembers.
 */
package com.alibaba.wukong.im.conversation;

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
public final class ConversationRpc$$InjectAdapter extends Binding<ConversationRpc> implements MembersInjector<ConversationRpc>, Provider<ConversationRpc> {
  private Binding<ImContext> mIMContext;
  private Binding<Lazy<UserConverter>> userConverterBinding;

  public ConversationRpc$$InjectAdapter() {
    // The third argument marks the binding as a singleton, which matches the @Singleton annotation
    // on ConversationRpc.
    super("com.alibaba.wukong.im.conversation.ConversationRpc", "members/com.alibaba.wukong.im.conversation.ConversationRpc", true, ConversationRpc.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requesting the Lazy wrapper means the UserConverter itself is not created until the Lazy's
    // get() is first called.
    userConverterBinding = (Binding<Lazy<UserConverter>>)linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserConverter>", ConversationRpc.class, getClass().getClassLoader());
    mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", ConversationRpc.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userConverterBinding);
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public ConversationRpc get() {
    ConversationRpc result = new ConversationRpc();
    // The no-argument constructor leaves both fields unset; injectMembers fills them from the
    // attached bindings before the instance is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConversationRpc object) {
    // This stores the Lazy wrapper, not a UserConverter, so the converter is resolved on first use
    // inside ConversationRpc.
    object.mUserConverter = userConverterBinding.get();
    object.mIMContext = mIMContext.get();
  }
}
