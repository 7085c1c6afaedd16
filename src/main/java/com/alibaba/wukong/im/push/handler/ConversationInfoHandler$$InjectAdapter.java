/*
 * Dagger 1 binding for ConversationInfoHandler. attach looks up a Lazy wrapper around
 * ConversationInfoUpdater and the members injector of the ReceiverMessageHandler superclass. get
 * creates the handler, assigns the Lazy, and then injects the inherited members. Because the field
 * receives a Lazy, building this handler does not build the updater; that happens on the first
 * Lazy.get call inside the handler.
 */
package com.alibaba.wukong.im.push.handler;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConversationInfoHandler$$InjectAdapter extends Binding<ConversationInfoHandler> implements MembersInjector<ConversationInfoHandler>, Provider<ConversationInfoHandler> {
  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;
  private Binding<Lazy<ConversationInfoUpdater>> lazyConversationInfoUpdaterBinding;

  @Override
  public ConversationInfoHandler get() {
    return createConversationInfoHandler();
  }

  @Override
  public void injectMembers(ConversationInfoHandler object) {
    injectFields((ConversationInfoHandler) object);
  }

  public ConversationInfoHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.ConversationInfoHandler", "members/com.alibaba.wukong.im.push.handler.ConversationInfoHandler", true, ConversationInfoHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key names dagger.Lazy of the updater, so the linker supplies a wrapper that creates the
    // updater on first use and returns that same instance afterwards.
    lazyConversationInfoUpdaterBinding = (Binding<Lazy<ConversationInfoUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.ConversationInfoUpdater>", ConversationInfoHandler.class, getClass().getClassLoader());
    // A members-only request for the superclass; the flags allow it to have nothing to inject and
    // to come from a library.
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", ConversationInfoHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(lazyConversationInfoUpdaterBinding);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  public ConversationInfoHandler createConversationInfoHandler() {
    ConversationInfoHandler result = new ConversationInfoHandler();
    injectFields(result);
    return result;
  }

  public void injectFields(ConversationInfoHandler object) {
    object.mConversationInfoUpdater = lazyConversationInfoUpdaterBinding.get();
    receiverMessageHandlerBinding.injectMembers(object);
  }
}
