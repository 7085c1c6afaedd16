/*
 * Dagger 1 adapter that builds and fills an IMService. The Linker calls attach first, which looks
 * up one binding per dependency by its string key. getDependencies then reports all twenty
 * bindings so the graph can link and check them. get constructs an IMService and hands it to
 * injectMembers, which copies each binding's value into the matching protected field. Only
 * imPushBinding yields a service object; the other nineteen yield dagger.Lazy wrappers, so the
 * services behind them are not built during injection. The binding fields stay null until attach
 * has run, so get and injectMembers depend on that order.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.wukong.im.CloudSettingManager;
import com.alibaba.wukong.im.ConversationCache;
import com.alibaba.wukong.im.ConversationNotifier;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.ListenerDispatcher;
import com.alibaba.wukong.im.MessageNotifier;
import com.alibaba.wukong.im.MsgCache;
import com.alibaba.wukong.im.UserCache;
import com.alibaba.wukong.im.UserNotifier;
import com.alibaba.wukong.im.cloud.CloudSettingPref;
import com.alibaba.wukong.im.cloud.CloudSettingRpc;
import com.alibaba.wukong.im.conversation.ConversationDB;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.message.MessageDs;
import com.alibaba.wukong.im.message.MessageRpc;
import com.alibaba.wukong.im.push.IMPush;
import com.alibaba.wukong.im.user.UserDB;
import com.alibaba.wukong.im.user.UserRpc;
import com.alibaba.wukong.im.utils.PrefsTools;
import com.alibaba.wukong.sync.SyncService;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves both as the provider (get) and as the members injector (injectMembers) for
 * IMService.
 */
public final class IMService$$InjectAdapter extends Binding<IMService> implements Provider<IMService>, MembersInjector<IMService> {
  /**
   * The only eager dependency: injectMembers resolves it to a real IMPush, while every other field
   * holds a Lazy handle.
   */
  private Binding<IMPush> imPushBinding;
  private Binding<Lazy<ConversationRpc>> conversationRpcBinding;
  private Binding<Lazy<ConversationCache>> conversationCacheBinding;
  private Binding<Lazy<ConversationDB>> conversationDBBinding;
  private Binding<Lazy<ConversationNotifier>> conversationEventPosterBinding;
  private Binding<Lazy<MessageRpc>> messageRpcBinding;
  private Binding<Lazy<MsgCache>> messageCacheBinding;
  private Binding<Lazy<MessageDs>> messageDsBinding;
  private Binding<Lazy<MessageNotifier>> messageEventPosterBinding;
  private Binding<Lazy<CloudSettingRpc>> cloudSettingRpcBinding;
  private Binding<Lazy<CloudSettingPref>> cloudSettingPrefBinding;
  private Binding<Lazy<CloudSettingManager>> cloudSettingEventPosterBinding;
  private Binding<Lazy<UserRpc>> userRpcBinding;
  private Binding<Lazy<UserCache>> userCacheBinding;
  private Binding<Lazy<UserDB>> userDBBinding;
  private Binding<Lazy<UserNotifier>> userEventPosterBinding;
  private Binding<Lazy<PrefsTools>> prefsToolsBinding;
  private Binding<Lazy<ListenerDispatcher>> eventPosterBinding;
  private Binding<Lazy<SyncService>> syncServiceBinding;
  /**
   * Unlike the other fields it has no Binding suffix; it is requested under the IMContext key and
   * copied into IMService.mIMContext.
   */
  private Binding<Lazy<ImContext>> mIMContext;

  /**
   * Registers the provide key and the members key for IMService, sets the singleton flag with
   * true, and records IMService.class as the class that required the binding.
   */
  public IMService$$InjectAdapter() {
    super("com.alibaba.wukong.im.base.IMService", "members/com.alibaba.wukong.im.base.IMService", true, IMService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request passes IMService.class as the requiring class for linker errors and this
    // adapter's class loader for loading other adapters. The cast is unchecked because
    // requestBinding returns an untyped Binding.
    imPushBinding = (Binding<IMPush>) linker.requestBinding("com.alibaba.wukong.im.push.IMPush", IMService.class, getClass().getClassLoader());
    conversationRpcBinding = (Binding<Lazy<ConversationRpc>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.conversation.ConversationRpc>", IMService.class, getClass().getClassLoader());
    conversationCacheBinding = (Binding<Lazy<ConversationCache>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.conversation.ConversationCache>", IMService.class, getClass().getClassLoader());
    conversationDBBinding = (Binding<Lazy<ConversationDB>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.conversation.ConversationDB>", IMService.class, getClass().getClassLoader());
    // The key string, not the generic type in the cast, decides which binding the linker returns.
    // Here and in several lines below, the key names a different class than the field type, for
    // example a ConversationEventPoster key for a ConversationNotifier field. The binding
    // registered under that key must therefore yield an object of the field's type.
    conversationEventPosterBinding = (Binding<Lazy<ConversationNotifier>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.conversation.ConversationEventPoster>", IMService.class, getClass().getClassLoader());
    messageRpcBinding = (Binding<Lazy<MessageRpc>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.message.MessageRpc>", IMService.class, getClass().getClassLoader());
    messageCacheBinding = (Binding<Lazy<MsgCache>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.message.MessageCache>", IMService.class, getClass().getClassLoader());
    messageDsBinding = (Binding<Lazy<MessageDs>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.message.MessageDs>", IMService.class, getClass().getClassLoader());
    messageEventPosterBinding = (Binding<Lazy<MessageNotifier>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.message.MessageEventPoster>", IMService.class, getClass().getClassLoader());
    cloudSettingRpcBinding = (Binding<Lazy<CloudSettingRpc>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.cloud.CloudSettingRpc>", IMService.class, getClass().getClassLoader());
    cloudSettingPrefBinding = (Binding<Lazy<CloudSettingPref>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.cloud.CloudSettingPref>", IMService.class, getClass().getClassLoader());
    cloudSettingEventPosterBinding = (Binding<Lazy<CloudSettingManager>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.cloud.CloudSettingEventPoster>", IMService.class, getClass().getClassLoader());
    userRpcBinding = (Binding<Lazy<UserRpc>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserRpc>", IMService.class, getClass().getClassLoader());
    userCacheBinding = (Binding<Lazy<UserCache>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserCache>", IMService.class, getClass().getClassLoader());
    userDBBinding = (Binding<Lazy<UserDB>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserDB>", IMService.class, getClass().getClassLoader());
    userEventPosterBinding = (Binding<Lazy<UserNotifier>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.user.UserEventPoster>", IMService.class, getClass().getClassLoader());
    prefsToolsBinding = (Binding<Lazy<PrefsTools>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.utils.PrefsTools>", IMService.class, getClass().getClassLoader());
    eventPosterBinding = (Binding<Lazy<ListenerDispatcher>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.base.EventPoster>", IMService.class, getClass().getClassLoader());
    syncServiceBinding = (Binding<Lazy<SyncService>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.sync.SyncService>", IMService.class, getClass().getClassLoader());
    // Last request; the key names IMContext while the field type is ImContext, so the same rule
    // about keys applies.
    mIMContext = (Binding<Lazy<ImContext>>) linker.requestBinding("dagger.Lazy<com.alibaba.wukong.im.context.IMContext>", IMService.class, getClass().getClassLoader());
  }

  /**
   * All twenty bindings go into injectMembersBindings and none into getBindings, because IMService
   * is built with a no-argument constructor and gets its dependencies only through fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imPushBinding);
    injectMembersBindings.add(conversationRpcBinding);
    injectMembersBindings.add(conversationCacheBinding);
    injectMembersBindings.add(conversationDBBinding);
    injectMembersBindings.add(conversationEventPosterBinding);
    injectMembersBindings.add(messageRpcBinding);
    injectMembersBindings.add(messageCacheBinding);
    injectMembersBindings.add(messageDsBinding);
    injectMembersBindings.add(messageEventPosterBinding);
    injectMembersBindings.add(cloudSettingRpcBinding);
    injectMembersBindings.add(cloudSettingPrefBinding);
    injectMembersBindings.add(cloudSettingEventPosterBinding);
    injectMembersBindings.add(userRpcBinding);
    injectMembersBindings.add(userCacheBinding);
    injectMembersBindings.add(userDBBinding);
    injectMembersBindings.add(userEventPosterBinding);
    injectMembersBindings.add(prefsToolsBinding);
    injectMembersBindings.add(eventPosterBinding);
    injectMembersBindings.add(syncServiceBinding);
    injectMembersBindings.add(mIMContext);
  }

  /**
   * Calls the protected no-argument constructor, which this same-package class can reach, and then
   * injects the fields, so callers receive an IMService whose fields are already set.
   */
  @Override
  public IMService get() {
    IMService result = new IMService();
    injectMembers(result);
    return result;
  }

  /**
   * Also usable on an existing IMService. Assignments follow the field order. Only mIMPush causes
   * a real object to be obtained here; the rest store Lazy handles whose targets are produced on
   * their first get().
   */
  @Override
  public void injectMembers(IMService object) {
    object.mIMPush = imPushBinding.get();
    object.mConversationRpc = conversationRpcBinding.get();
    object.mConversationCache = conversationCacheBinding.get();
    object.mConversationDB = conversationDBBinding.get();
    object.mConversationEventPoster = conversationEventPosterBinding.get();
    object.mMessageRpc = messageRpcBinding.get();
    object.mMessageCache = messageCacheBinding.get();
    object.mMessageDs = messageDsBinding.get();
    object.mMessageEventPoster = messageEventPosterBinding.get();
    object.mCloudSettingRpc = cloudSettingRpcBinding.get();
    object.mCloudSettingPref = cloudSettingPrefBinding.get();
    object.mCloudSettingEventPoster = cloudSettingEventPosterBinding.get();
    object.mUserRpc = userRpcBinding.get();
    object.mUserCache = userCacheBinding.get();
    object.mUserDB = userDBBinding.get();
    object.mUserEventPoster = userEventPosterBinding.get();
    object.mPrefsTools = prefsToolsBinding.get();
    object.mEventPoster = eventPosterBinding.get();
    object.mSyncService = syncServiceBinding.get();
    // The binding field shares its name with the target field it fills.
    object.mIMContext = mIMContext.get();
  }
}
