/*
 * Dagger 1 binding for CommonNotifyHandler. attach looks up the context binding and the members
 * injector for the ReceiverMessageHandler superclass. get creates the handler with its protected
 * no-argument constructor, sets mIMContext, and then hands the object to the superclass injector.
 * Both binding fields are null until attach runs, so get must not be called earlier.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CommonNotifyHandler$$InjectAdapter extends Binding<CommonNotifyHandler> implements MembersInjector<CommonNotifyHandler>, Provider<CommonNotifyHandler> {
  private Binding<ImContext> mIMContext;
  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

  @Override
  public CommonNotifyHandler get() {
    return createCommonNotifyHandler();
  }

  @Override
  public void injectMembers(CommonNotifyHandler object) {
    injectFields((CommonNotifyHandler) object);
  }

  public CommonNotifyHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.CommonNotifyHandler", "members/com.alibaba.wukong.im.push.handler.CommonNotifyHandler", true, CommonNotifyHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CommonNotifyHandler.class, getClass().getClassLoader());
    // Requests only members injection of the superclass. The false and true flags let the
    // superclass have no injectable members and come from a library without failing the link.
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", CommonNotifyHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  public CommonNotifyHandler createCommonNotifyHandler() {
    // The protected constructor is reachable because this adapter shares the handler's package.
    CommonNotifyHandler result = new CommonNotifyHandler();
    injectFields(result);
    return result;
  }

  public void injectFields(CommonNotifyHandler object) {
    object.mIMContext = mIMContext.get();
    receiverMessageHandlerBinding.injectMembers(object);
  }
}
