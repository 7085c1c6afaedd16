/*
 * Dagger binding that builds ConversationServiceImpl. attach resolves the ImContext binding from
 * the Linker, and getDependencies reports it as a member-injection dependency. get constructs the
 * service and injects mIMContext, so attach must run before get or injectMembers.
 */
package com.alibaba.wukong.im.conversation;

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
public final class ConversationServiceImpl$$InjectAdapter extends Binding<ConversationServiceImpl> implements MembersInjector<ConversationServiceImpl>, Provider<ConversationServiceImpl> {
  private Binding<ImContext> mIMContext;

  public ConversationServiceImpl$$InjectAdapter() {
    // The third argument makes the binding a singleton, matching @Singleton on
    // ConversationServiceImpl.
    super("com.alibaba.wukong.im.conversation.ConversationServiceImpl", "members/com.alibaba.wukong.im.conversation.ConversationServiceImpl", true, ConversationServiceImpl.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Resolved by key string, so this key must match the key under which the ImContext binding is
    // provided, or linking of this binding fails.
    mIMContext = (Binding<ImContext>)linker.requestBinding("com.alibaba.wukong.im.context.IMContext", ConversationServiceImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }

  @Override
  public ConversationServiceImpl get() {
    // The field is unset after construction; the following injectMembers call fills it before the
    // service is handed out.
    ConversationServiceImpl result = new ConversationServiceImpl();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConversationServiceImpl object) {
    object.mIMContext = mIMContext.get();
  }
}
