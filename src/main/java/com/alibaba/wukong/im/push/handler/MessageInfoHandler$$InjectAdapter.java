/*
 * Dagger binding that creates and injects MessageInfoHandler. attach resolves two bindings: a Lazy
 * wrapper around MessageInfoUpdater, and the members binding of the ReceiverMessageHandler
 * supertype. getDependencies reports both as member-injection dependencies. get builds the handler
 * with its no-argument constructor and then runs injectMembers. The linker must call attach before
 * get or injectMembers, because both binding fields are null until then.
 */
package com.alibaba.wukong.im.push.handler;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessageInfoHandler$$InjectAdapter extends Binding<MessageInfoHandler> implements MembersInjector<MessageInfoHandler>, Provider<MessageInfoHandler> {
  private Binding<Lazy<MessageInfoUpdater>> updaterLazyBinding;
  private Binding<ReceiverMessageHandler> receiverHandlerBinding;

  public MessageInfoHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.MessageInfoHandler", "members/com.alibaba.wukong.im.push.handler.MessageInfoHandler", true, MessageInfoHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    updaterLazyBinding = (Binding<Lazy<MessageInfoUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessageInfoUpdater>", MessageInfoHandler.class, getClass().getClassLoader());
    // Requesting the supertype's members key lets ReceiverMessageHandler's own injectable fields
    // be filled as well. The trailing false and true are the linker's mustHaveInjections and
    // library flags.
    receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", MessageInfoHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(updaterLazyBinding);
    injectMembersBindings.add(receiverHandlerBinding);
  }

  @Override
  public MessageInfoHandler get() {
    // The constructor takes no arguments, so getBindings is left empty and all wiring happens in
    // injectMembers.
    MessageInfoHandler result = new MessageInfoHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageInfoHandler object) {
    // The field receives the Lazy wrapper, not an updater, so no MessageInfoUpdater is built until
    // handleNotice first calls get() on it.
    object.mMessageInfoUpdater = updaterLazyBinding.get();
    receiverHandlerBinding.injectMembers(object);
  }

}
