/*
 * Singleton hub that holds the IM services and hands them out through getters. Dagger fills the
 * protected fields through IMService$$InjectAdapter and sets the static sInstance through
 * IMService$$StaticInjection. Until that static injection runs, getInstance returns null. Every
 * field except mIMPush is a dagger.Lazy, so each getter fetches its service when first called
 * rather than when IMService is created.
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

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IMService {
    /**
     * Static injection target; it is set only when the object graph runs static injections, never
     * by the constructor.
     */
    @Inject
    static IMService sInstance;
    @Inject
    protected Lazy<ListenerDispatcher> mEventPoster;
    @Inject
    protected Lazy<SyncService> mSyncService;
    /**
     * Injected eagerly as a plain object; no getter in this class exposes it, so only package or
     * subclass code reads it.
     */
    @Inject
    protected IMPush mIMPush;
    @Inject
    protected Lazy<ImContext> mIMContext;

    @Inject
    protected Lazy<ConversationRpc> mConversationRpc;
    @Inject
    protected Lazy<ConversationCache> mConversationCache;
    @Inject
    protected Lazy<ConversationDB> mConversationDB;
    @Inject
    protected Lazy<ConversationNotifier> mConversationEventPoster;

    @Inject
    protected Lazy<MessageRpc> mMessageRpc;
    @Inject
    protected Lazy<MsgCache> mMessageCache;
    @Inject
    protected Lazy<MessageDs> mMessageDs;
    @Inject
    protected Lazy<MessageNotifier> mMessageEventPoster;

    @Inject
    protected Lazy<CloudSettingRpc> mCloudSettingRpc;
    @Inject
    protected Lazy<CloudSettingPref> mCloudSettingPref;
    @Inject
    protected Lazy<CloudSettingManager> mCloudSettingEventPoster;

    @Inject
    protected Lazy<UserRpc> mUserRpc;
    @Inject
    protected Lazy<UserCache> mUserCache;
    @Inject
    protected Lazy<UserDB> mUserDB;
    @Inject
    protected Lazy<UserNotifier> mUserEventPoster;

    @Inject
    protected Lazy<PrefsTools> mPrefsTools;

    /**
     * Returns whatever static injection stored, or null if that has not happened yet.
     */
    public static IMService getInstance() {
        return sInstance;
    }

    /**
     * Protected, so outside code obtains the instance through getInstance or the graph; the
     * injector in this package calls it.
     */
    protected IMService() {
    }

    /**
     * Each getter delegates to Lazy.get. In Dagger, that call creates the dependency on first use
     * and returns the same instance from that Lazy on every later call.
     */
    public ConversationRpc getConversationRpc() {
        return mConversationRpc.get();
    }

    public ConversationCache getConversationCache() {
        return mConversationCache.get();
    }

    public ConversationDB getConversationDB() {
        return mConversationDB.get();
    }

    public ConversationNotifier getConversationEventPoster() {
        return mConversationEventPoster.get();
    }

    public MessageRpc getMessageRpc() {
        return mMessageRpc.get();
    }

    public MsgCache getMessageCache() {
        return mMessageCache.get();
    }

    public MessageDs getMessageDs() {
        return mMessageDs.get();
    }

    public MessageNotifier getMessageEventPoster() {
        return mMessageEventPoster.get();
    }

    public CloudSettingRpc getCloudSettingRpc() {
        return mCloudSettingRpc.get();
    }

    public CloudSettingPref getCloudSettingPref() {
        return mCloudSettingPref.get();
    }

    public CloudSettingManager getCloudSettingEventPoster() {
        return mCloudSettingEventPoster.get();
    }

    public UserRpc getUserRpc() {
        return mUserRpc.get();
    }

    public UserCache getUserCache() {
        return mUserCache.get();
    }

    public UserDB getUserDB() {
        return mUserDB.get();
    }

    public UserNotifier getUserEventPoster() {
        return mUserEventPoster.get();
    }

    public PrefsTools getPrefsTools() {
        return mPrefsTools.get();
    }

    /**
     * Returns the ListenerDispatcher bound under the EventPoster key.
     */
    public ListenerDispatcher getEventPoster() {
        return mEventPoster.get();
    }

    public SyncService getSyncService() {
        return mSyncService.get();
    }

    /**
     * Returns the ImContext bound under the IMContext key.
     */
    public ImContext getIMContext() {
        return mIMContext.get();
    }
}
