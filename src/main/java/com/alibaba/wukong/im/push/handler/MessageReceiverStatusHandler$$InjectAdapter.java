/*
 * Dagger binding that creates and injects MessageReceiverStatusHandler. attach fetches a Lazy
 * binding for MessageReceiverStatusUpdater and the members binding of ReceiverMessageHandler.
 * getDependencies adds both to the member-injection set. get constructs the handler and then calls
 * injectMembers on it. attach must run before either get or injectMembers, because both binding
 * fields start out null.
 */
package com.alibaba.wukong.im.push.handler;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessageReceiverStatusHandler$$InjectAdapter extends Binding<MessageReceiverStatusHandler> implements MembersInjector<MessageReceiverStatusHandler>, Provider<MessageReceiverStatusHandler> {
  private Binding<Lazy<MessageReceiverStatusUpdater>> updaterLazyBinding;
  private Binding<ReceiverMessageHandler> receiverHandlerBinding;

  public MessageReceiverStatusHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler", "members/com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler", true, MessageReceiverStatusHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    updaterLazyBinding = (Binding<Lazy<MessageReceiverStatusUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessageReceiverStatusUpdater>", MessageReceiverStatusHandler.class, getClass().getClassLoader());
    // The supertype's members key makes the linker inject fields declared on
    // ReceiverMessageHandler as well. The trailing false and true are the linker's
    // mustHaveInjections and library flags.
    receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", MessageReceiverStatusHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(updaterLazyBinding);
    injectMembersBindings.add(receiverHandlerBinding);
  }

  @Override
  public MessageReceiverStatusHandler get() {
    // The handler's constructor has no parameters, so nothing is added to getBindings.
    MessageReceiverStatusHandler result = new MessageReceiverStatusHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageReceiverStatusHandler object) {
    // A Lazy is stored instead of an updater, so MessageReceiverStatusUpdater is only created when
    // handleReadStatus first calls get().
    object.mMessageReceiverStatusUpdater = updaterLazyBinding.get();
    receiverHandlerBinding.injectMembers(object);
  }

}
