/*
 * Holds one reference to each of fourteen push handlers, so that creating this single object
 * through the injection graph builds every handler and keeps it reachable. It has no behaviour of
 * its own: the generated adapter constructs it with the no-argument constructor and then assigns
 * each field from its binding.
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

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IMPush {
    /**
     * The fields are protected rather than private so the adapter in this package can assign them
     * without reflection.
     */
    @Inject
    protected CommonNotifyHandler mCommonNotifyHandler;
    @Inject
    protected MessageHandler mMessageHandler;
    @Inject
    protected ReconnectHandler mReconnectHandler;
    @Inject
    protected MessageSenderStatusHandler mMessageSenderStatusHandler;
    @Inject
    protected ConversationInfoHandler mConversationInfoHandler;
    @Inject
    protected MessagePrivateTagHandler mMessagePrivateTagHandler;
    @Inject
    protected CloudSettingHandler mCloudSettingHandler;
    @Inject
    protected MessageReceiverStatusHandler mMessageReceiverStatusHandler;
    @Inject
    protected ConversationPrivateHandler mConversationPrivateHandler;
    @Inject
    protected TraceHandler mTraceHandler;
    @Inject
    protected DevStatusHandler mDevStatusHandler;
    @Inject
    protected SyncHandler mSyncHandler;
    @Inject
    protected MessageInfoHandler mMessageInfoHandler;
    @Inject
    protected AliasSyncHandler mAliasReceiveHandler;

    /**
     * Does nothing, so every field stays null until injectFields runs; an IMPush created here by
     * hand has no handlers.
     */
    protected IMPush() {
    }
}
