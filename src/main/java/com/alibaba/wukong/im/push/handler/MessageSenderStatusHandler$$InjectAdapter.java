/*
 * Dagger 1 binding for MessageSenderStatusHandler. attach resolves two bindings: one for a Lazy of
 * the updater, and one that only injects the members of the ReceiverMessageHandler superclass. get
 * builds the handler with its no-argument constructor, which is reachable here because the adapter
 * is in the same package. injectMembers then sets the subclass field and passes the object on to
 * the superclass binding.
 */
package com.alibaba.wukong.im.push.handler;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessageSenderStatusHandler$$InjectAdapter extends Binding<MessageSenderStatusHandler> implements MembersInjector<MessageSenderStatusHandler>, Provider<MessageSenderStatusHandler> {
  private Binding<Lazy<MessageSenderStatusUpdater>> updaterLazyBinding;
  private Binding<ReceiverMessageHandler> receiverHandlerBinding;

  public MessageSenderStatusHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler", "members/com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler", true, MessageSenderStatusHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    updaterLazyBinding = (Binding<Lazy<MessageSenderStatusUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessageSenderStatusUpdater>", MessageSenderStatusHandler.class, getClass().getClassLoader());
    // The members key asks the linker only for the superclass's field injection, not for a way to
    // build a ReceiverMessageHandler.
    receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", MessageSenderStatusHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(updaterLazyBinding);
    injectMembersBindings.add(receiverHandlerBinding);
  }

  @Override
  public MessageSenderStatusHandler get() {
    MessageSenderStatusHandler result = new MessageSenderStatusHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageSenderStatusHandler object) {
    // The binding yields a Lazy, so no updater is created at injection time.
    object.mMessageSenderStatusUpdater = updaterLazyBinding.get();
    // Fills the superclass's own injected fields on the same object.
    receiverHandlerBinding.injectMembers(object);
  }

}
