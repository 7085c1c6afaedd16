/*
 * Dagger 1 binding that creates IMPush and fills its fourteen injected handler fields. The linker
 * first calls attach, which looks up one binding per handler by its string key. getDependencies
 * then reports all of them as members-injection dependencies so the graph can be checked and
 * linked. After that, get builds a new IMPush through createIMPush and injectMembers fills an
 * existing one, and both end in injectFields, which pulls each handler from its binding in turn.
 * Calling get or injectFields before attach leaves the binding fields null and fails with a
 * NullPointerException.
 */
package com.alibaba.wukong.im.push;

import com.alibaba.wukong.im.AliasSyncHandler;
import com.alibaba.wukong.im.push.handler.CloudSettingHandler;
import com.alibaba.wukong.im.push.handler.CommonNotifyHandler;
import com.alibaba.wukong.im.push.handler.ConversationInfoHandler;
import com.alibaba.wukong.im.push.handler.ConversationPrivateHandler;
import com.alibaba.wukong.im.push.handler.DevStatusHandler;
import com.alibaba.wukong.im.push.handler.MessageHandler;
import com.alibaba.wukong.im.push.handler.MessageInfoHandler;
import com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler;
import com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler;
import com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler;
import com.alibaba.wukong.im.push.handler.ReconnectHandler;
import com.alibaba.wukong.im.trace.TraceHandler;
import com.alibaba.wukong.sync.handler.SyncHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as binding, provider and members injector at once, so the same object answers both a
 * request for a new IMPush and a request to fill an existing one.
 */
public final class IMPush$$InjectAdapter extends Binding<IMPush> implements MembersInjector<IMPush>, Provider<IMPush> {
  /**
   * Each binding field stays null until attach assigns it; only the keys passed in attach take
   * part in the lookup, not these field names.
   */
  private Binding<CommonNotifyHandler> commonNotifyHandlerBinding;
  private Binding<MessageHandler> messageHandlerBinding;
  private Binding<ReconnectHandler> reconnectHandlerBinding;
  private Binding<MessageSenderStatusHandler> messageSenderStatusHandlerBinding;
  private Binding<ConversationInfoHandler> conversationInfoHandlerBinding;
  private Binding<MessagePrivateTagHandler> messagePrivateTagHandlerBinding;
  private Binding<CloudSettingHandler> cloudSettingHandlerBinding;
  private Binding<MessageReceiverStatusHandler> messageReceiverStatusHandlerBinding;
  private Binding<ConversationPrivateHandler> conversationPrivateHandlerBinding;
  private Binding<TraceHandler> traceHandlerBinding;
  private Binding<DevStatusHandler> devStatusHandlerBinding;
  private Binding<SyncHandler> syncHandlerBinding;
  private Binding<MessageInfoHandler> messageInfoHandlerBinding;
  private Binding<AliasSyncHandler> aliasReceiveHandlerBinding;

  @Override
  public IMPush get() {
    return createIMPush();
  }

  @Override
  public void injectMembers(IMPush object) {
    injectFields((IMPush) object);
  }

  public IMPush$$InjectAdapter() {
    super("com.alibaba.wukong.im.push.IMPush", "members/com.alibaba.wukong.im.push.IMPush", true, IMPush.class);
  }

  @Override
  public void attach(Linker linker) {
    commonNotifyHandlerBinding = (Binding<CommonNotifyHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.CommonNotifyHandler", IMPush.class, getClass().getClassLoader());
    messageHandlerBinding = (Binding<MessageHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageHandler", IMPush.class, getClass().getClassLoader());
    reconnectHandlerBinding = (Binding<ReconnectHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ReconnectHandler", IMPush.class, getClass().getClassLoader());
    messageSenderStatusHandlerBinding = (Binding<MessageSenderStatusHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageSenderStatusHandler", IMPush.class, getClass().getClassLoader());
    conversationInfoHandlerBinding = (Binding<ConversationInfoHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ConversationInfoHandler", IMPush.class, getClass().getClassLoader());
    messagePrivateTagHandlerBinding = (Binding<MessagePrivateTagHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler", IMPush.class, getClass().getClassLoader());
    cloudSettingHandlerBinding = (Binding<CloudSettingHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.CloudSettingHandler", IMPush.class, getClass().getClassLoader());
    messageReceiverStatusHandlerBinding = (Binding<MessageReceiverStatusHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageReceiverStatusHandler", IMPush.class, getClass().getClassLoader());
    conversationPrivateHandlerBinding = (Binding<ConversationPrivateHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.ConversationPrivateHandler", IMPush.class, getClass().getClassLoader());
    traceHandlerBinding = (Binding<TraceHandler>) linker.requestBinding("com.alibaba.wukong.im.trace.TraceHandler", IMPush.class, getClass().getClassLoader());
    devStatusHandlerBinding = (Binding<DevStatusHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.DevStatusHandler", IMPush.class, getClass().getClassLoader());
    syncHandlerBinding = (Binding<SyncHandler>) linker.requestBinding("com.alibaba.wukong.sync.handler.SyncHandler", IMPush.class, getClass().getClassLoader());
    messageInfoHandlerBinding = (Binding<MessageInfoHandler>) linker.requestBinding("com.alibaba.wukong.im.push.handler.MessageInfoHandler", IMPush.class, getClass().getClassLoader());
    aliasReceiveHandlerBinding = (Binding<AliasSyncHandler>) linker.requestBinding("com.alibaba.wukong.im.user.AliasReceiveHandler", IMPush.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(commonNotifyHandlerBinding);
    injectMembersBindings.add(messageHandlerBinding);
    injectMembersBindings.add(reconnectHandlerBinding);
    injectMembersBindings.add(messageSenderStatusHandlerBinding);
    injectMembersBindings.add(conversationInfoHandlerBinding);
    injectMembersBindings.add(messagePrivateTagHandlerBinding);
    injectMembersBindings.add(cloudSettingHandlerBinding);
    injectMembersBindings.add(messageReceiverStatusHandlerBinding);
    injectMembersBindings.add(conversationPrivateHandlerBinding);
    injectMembersBindings.add(traceHandlerBinding);
    injectMembersBindings.add(devStatusHandlerBinding);
    injectMembersBindings.add(syncHandlerBinding);
    injectMembersBindings.add(messageInfoHandlerBinding);
    injectMembersBindings.add(aliasReceiveHandlerBinding);
  }

  /**
   * The instance is filled before it is returned, so a caller of get receives an IMPush whose
   * handler fields hold whatever each binding produced.
   */
  public IMPush createIMPush() {
    IMPush result = new IMPush();
    injectFields(result);
    return result;
  }

  /**
   * Writes the protected fields directly, which works because this adapter is in the same package
   * as IMPush. Each get call either builds the handler or, for handlers bound as singletons,
   * returns the shared one. If a handler's construction throws, the sequence stops and the later
   * fields stay unset.
   */
  public void injectFields(IMPush object) {
    object.mCommonNotifyHandler = commonNotifyHandlerBinding.get();
    object.mMessageHandler = messageHandlerBinding.get();
    object.mReconnectHandler = reconnectHandlerBinding.get();
    object.mMessageSenderStatusHandler = messageSenderStatusHandlerBinding.get();
    object.mConversationInfoHandler = conversationInfoHandlerBinding.get();
    object.mMessagePrivateTagHandler = messagePrivateTagHandlerBinding.get();
    object.mCloudSettingHandler = cloudSettingHandlerBinding.get();
    object.mMessageReceiverStatusHandler = messageReceiverStatusHandlerBinding.get();
    object.mConversationPrivateHandler = conversationPrivateHandlerBinding.get();
    object.mTraceHandler = traceHandlerBinding.get();
    object.mDevStatusHandler = devStatusHandlerBinding.get();
    object.mSyncHandler = syncHandlerBinding.get();
    object.mMessageInfoHandler = messageInfoHandlerBinding.get();
    object.mAliasReceiveHandler = aliasReceiveHandlerBinding.get();
  }
}
