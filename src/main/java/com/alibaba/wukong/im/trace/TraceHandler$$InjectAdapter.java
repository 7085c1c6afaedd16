/*
 * Dagger binding that builds TraceHandler objects and fills their injected members. attach must
 * run first: it asks the Linker for the context binding and for the members-only binding of
 * ReceiverMessageHandler, with TraceHandler as the requester. get then constructs a handler and
 * calls injectMembers, which sets mIMContext and then lets the superclass binding inject its own
 * fields into the same object. getDependencies reports both bindings as member-injection
 * dependencies.
 */
package com.alibaba.wukong.im.trace;

import com.alibaba.wukong.im.ImContext;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TraceHandler$$InjectAdapter extends Binding<TraceHandler>
    implements MembersInjector<TraceHandler>, Provider<TraceHandler> {
  private Binding<ImContext> mIMContext;
  private Binding<ReceiverMessageHandler> receiverHandlerBinding ;

  @Override
public TraceHandler get() {
TraceHandler result = new TraceHandler();
injectMembers(result);
return result;
}

@Override
public void injectMembers(TraceHandler object) {
object.mIMContext = mIMContext.get();
receiverHandlerBinding.injectMembers(object);
}

  public TraceHandler$$InjectAdapter() {
    super("com.alibaba.wukong.im.trace.TraceHandler", "members/com.alibaba.wukong.im.trace.TraceHandler", true, TraceHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", TraceHandler.class, getClass().getClassLoader()) ;
    receiverHandlerBinding = (Binding<ReceiverMessageHandler>) linker.requestBinding("members/com.laiwang.idl.client.push.ReceiverMessageHandler", TraceHandler.class, getClass().getClassLoader(), false, true) ;
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext) ;
    injectMembersBindings.add(receiverHandlerBinding) ;
  }
}
