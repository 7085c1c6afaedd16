/*
 * Dagger 1 binding for CloudSettingHandler. attach looks up the context binding and the members
 * injector of the ReceiverMessageHandler superclass. get builds the handler with its no-argument
 * constructor, sets mIMContext, and then lets the superclass injector fill the inherited fields.
 * attach has to run first, since both binding fields start null.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.im.ImContext;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CloudSettingHandler$$InjectAdapter extends Binding<CloudSettingHandler> implements MembersInjector<CloudSettingHandler>, Provider<CloudSettingHandler> {
  private Binding<ImContext> mIMContext;
  private Binding<ReceiverMessageHandler> receiverMessageHandlerBinding;

  @Override
  public CloudSettingHandler get() {
    return createCloudSettingHandler();
  }

  @Override
  public void injectMembers(CloudSettingHandler object) {
    injectFields((CloudSettingHandler) object);
  }

  public CloudSettingHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.handler.CloudSettingHandler", "members/com.alibaba.wukong.im.push.handler.CloudSettingHandler", true, CloudSettingHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingHandler.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass. The false flag means the
    // superclass need not have injectable members, and the true flag lets it come from a library,
    // so a superclass with nothing to inject is not a link error.
    receiverMessageHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", CloudSettingHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
    injectMembersBindings.add(receiverMessageHandlerBinding);
  }

  public CloudSettingHandler createCloudSettingHandler() {
    CloudSettingHandler result = new CloudSettingHandler();
    injectFields(result);
    return result;
  }

  public void injectFields(CloudSettingHandler object) {
    object.mIMContext = mIMContext.get();
    // Runs after the subclass field is set, so the inherited members are filled last.
    receiverMessageHandlerBinding.injectMembers(object);
  }
}
