/*
 * Dagger binding that builds MessagePrivateTagHandler. attach looks up a Lazy binding for
 * MessagePrivateTagUpdater and the members binding of the ReceiverMessageHandler supertype.
 * getDependencies reports both as member-injection dependencies. get constructs the handler with
 * its no-argument constructor and then injects it. Both binding fields stay null until the linker
 * has called attach, so attach must come first.
 */
package com.alibaba.wukong.im.push.handler;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MessagePrivateTagHandler$$InjectAdapter extends Binding<MessagePrivateTagHandler> implements MembersInjector<MessagePrivateTagHandler>, Provider<MessagePrivateTagHandler> {
  private Binding<Lazy<MessagePrivateTagUpdater>> updaterLazyBinding;
  private Binding<ReceiverMessageHandler> receiverHandlerBinding;

  public MessagePrivateTagHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler", "members/com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler", true, MessagePrivateTagHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    updaterLazyBinding = (Binding<Lazy<MessagePrivateTagUpdater>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.push.handler.MessagePrivateTagUpdater>", MessagePrivateTagHandler.class, getClass().getClassLoader());
    // Using the supertype's members key means fields declared on ReceiverMessageHandler are
    // injected too. The last two arguments are the linker's mustHaveInjections and library flags.
    receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", MessagePrivateTagHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(updaterLazyBinding);
    injectMembersBindings.add(receiverHandlerBinding);
  }

  @Override
  public MessagePrivateTagHandler get() {
    // The no-argument constructor needs nothing from the graph, which is why getBindings receives
    // no entries.
    MessagePrivateTagHandler result = new MessagePrivateTagHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessagePrivateTagHandler object) {
    // Only the Lazy wrapper is stored, so MessagePrivateTagUpdater is not created until the first
    // tag notice calls get() on it.
    object.mMessagePrivateTagUpdater = updaterLazyBinding.get();
    receiverHandlerBinding.injectMembers(object);
  }

}
