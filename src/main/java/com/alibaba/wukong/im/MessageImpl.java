/*
 * Represents one chat message as a set of public fields and implements the Message operations on
 * top of the IMService caches and the message RPC. Getters return fields directly. Each
 * server-backed action checks its inputs and login on the calling thread, then starts an RpcTask
 * on the IM context executor. The task's execute issues the request, and its postProcess writes
 * the outcome into the message and conversation caches. Sending either forwards a message that
 * already has a valid id, or saves a new one locally with SENDING status and hands it to the RPC
 * or to MessageSender for uploads.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.IMConstants.ErrorCode;
import com.alibaba.wukong.im.base.IMService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageImpl implements Message {

    private static final long serialVersionUID = 7113016418373461228L;

    /**
     * Factory hook: when non-null, newInstance delegates creation to it instead of constructing a
     * plain MessageImpl.
     */
    public static MessageProxy mProxy;

    /**
     * 所属会话
     */
    public ConversationImpl mConversation;

    /**
     * 消息ID
     */
    public long mMid;

    // 临时ID
    public String mLocalId = "";

    /**
     * 发送时间
     */
    public long mCreatedAt;

    /**
     * 消息创建者Id
     */
    public long mSenderId;

    /**
     * 消息创建者类型
     */
    public CreatorType mCreatorType;

    /**
     * 消息发送状态
     */
    public MessageStatus mMessageStatus = MessageStatus.OFFLINE;

    /**
     * 是否已读
     */
    public boolean mIsRead;

    /**
     * 未读数
     */
    public int mUnreadCount;

    /**
     * 接收人数
     */
    public int mTotalCount;

    /**
     * 业务标示
     */
    public long mTag;

    /**
     * Per-user tag, changed through updatePrivateTag, which sends nothing when the new value
     * equals this one.
     */
    public long mPrivateTag;

    /**
     * 消息类型
     */
    public MessageType mMessageType;

    // 发送进度
    int mSendProgress = 0;

    /**
     * 消息正文
     */
    public MessageContent mMessageContent;

    /**
     * 用户扩展字段
     */
    public Map<String, String> mExtension;

    /**
     * Read by privateExtension; while this map is null, every key yields null.
     */
    public Map<String, String> mPrivateExtension;

    /**
     * 用户本地扩展字段
     */
    public Map<String, String> mLocalExtras;

    public int mFlag;

    /**
     * 最后更新时间
     */
    public long mLastModify;

    /**
     * 模板id
     */
    public int mTemplateId;

    /**
     * 音频流对象
     */
    public transient AudioStreamImpl mController;

    /**
     * at某人uids，key-uid，value-userOpenId
     */
    public Map<Long, String> mAtOpenIds;

    /**
     * Instances are normally obtained through newInstance, which uses this constructor only when
     * mProxy is null.
     */
    protected MessageImpl() {
    }

    /**
     * Fetched from the IMService singleton on every call rather than kept in a field.
     */
    private ImContext getIMContext() {
        return IMService.getInstance().getIMContext();
    }

    @Override
    public final Conversation conversation() {
        return mConversation;
    }

    @Override
    public final long messageId() {
        return mMid;
    }

    @Override
    public final String localId() {
        return mLocalId;
    }

    /**
     * Validates the target conversation and the content synchronously, reporting parameter errors
     * through the callback, then starts one of two RpcTasks. The synchronized lock covers only
     * this setup; the tasks themselves run later on the executor.
     */
    @Override
    public final synchronized void sendTo(final Conversation conversation, final Callback<Message> callback) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg send start");
            if (null == conversation) {
                trace.error("[API] Param conv null");
                CallbackUtils.onException(callback,
                                          ErrorCode.ERR_CODE_PARAMS,
                                          ErrorCode.ERR_DESC_PARAMS + " conversation is empty");
                return;
            }
            final String cid = conversation.conversationId();

            trace.info("[API] sendMsg start->" + mMid + " cid=" + cid);
            // A conversation without an id, or one whose status is QUIT or KICKOUT, is rejected
            // with a params error before any work is queued.
            if (TextUtils.isEmpty(cid) || conversation.status() == Conversation.ConversationStatus.QUIT ||
                conversation.status() == Conversation.ConversationStatus.KICKOUT) {
                trace.error("[API] Param cid null or conv status err " + conversation.status());
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " conversation is invalid");
                return;
            }
            if (null == mMessageContent) {
                trace.error("[API] Param msg content null");
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " message has no messageContent");
                return;
            }
            // checkLogin reports to the callback itself when the user is not logged in, so
            // returning is enough here.
            if (!RequestHelper.checkLogin(callback, getIMContext())) {
                return;
            }

            // Captured before sending because the returned message may carry a different id; the
            // success path uses this old id to replace the locally cached copy.
            final long oldMid = mMid;
            // A message that already has a valid server id is forwarded to the target conversation
            // through forwardMessage instead of being sent as new.
            if (!RequestHelper.isInvalidMid(mMid)) {
                new RpcTask<Void, MessageImpl>(callback, true, getIMContext().getExecutor()) {
                    @Override
                    public void execute(Void param, Callback<MessageImpl> listener) {
                        // Prefers the cached ConversationImpl for this id, so the message points
                        // at the shared instance; the passed conversation is used only when the
                        // cache has none.
                        ConversationImpl co =
                                IMService.getInstance().getConversationCache().getConversation(cid);
                        if (null == co) {
                            mConversation = (ConversationImpl)conversation;
                        } else {
                            mConversation = co;
                        }

                        IMService.getInstance().getMessageRpc().forwardMessage(MessageImpl.this, cid, listener);
                    }

                    @Override
                    public RpcTask<Void, MessageImpl>.RpcResult postProcess(RpcTask<Void, MessageImpl>.RpcResult rpcResult) {
                        TraceWrapper trace = null;
                        try {
                            trace = TraceLogger.createTrace("[TAG] Msg send after");
                            // The forwarded result is a separate message, so it is added with
                            // putMessage rather than replacing this one.
                            if (rpcResult.success && rpcResult.result != null) {
                                trace.info("[API] Rpc fwd msg " + rpcResult.result.messageId() +
                                           " suc,t=" + rpcResult.result.createdAt());

                                MessageImpl message = rpcResult.result;
                                // 更新msgcache
                                IMService.getInstance().getMessageCache().putMessage(cid, message);
                                // 更新convcache
                                IMService.getInstance().getConversationCache().updateLatestMessage(cid, message);
                            } else {
                                trace.error("[API] Rpc fwd msg err " + rpcResult.errorCode + " " +
                                            rpcResult.errorMessage);
                            }
                        } finally {
                            TraceLogger.endTrace(trace);
                        }

                        return rpcResult;
                    }
                }.start();
            } else {
                // New send: status, receiver counters and creator type are set before
                // checkAndSave, so the cached entry already shows the message as SENDING and sent
                // by self.
                new RpcTask<Void, MessageImpl>(callback, true, getIMContext().getExecutor()) {
                    @Override
                    public void execute(Void param, Callback<MessageImpl> listener) {
                        ConversationImpl co =
                                IMService.getInstance().getConversationCache().getConversation(cid);
                        if (null == co) {
                            mConversation = (ConversationImpl)conversation;
                        } else {
                            mConversation = co;
                        }
                        mMessageStatus = MessageStatus.SENDING;
                        // Every member except the sender starts as unread; for example, 5 members
                        // give mUnreadCount 4 and mTotalCount 5.
                        mUnreadCount = mConversation.totalMembers() - 1;
                        mTotalCount = mConversation.totalMembers();
                        mCreatorType = CreatorType.SELF;

                        // When an audio controller exists and its state is not 1, the message is
                        // cached first and then passed to MessageSender.uploadStream, which
                        // uploads the stream before issuing the send RPC.
                        if (null != mController &&
                            mController.getState() != 1) {
                            // 需要等到音频上传结束之后再发消息
                            checkAndSave(cid);
                            MessageSender.uploadStream(MessageImpl.this, listener);
                        } else {
                            // Caching before dispatch makes the message visible in the message and
                            // conversation caches while the request is still running.
                            checkAndSave(cid);
                            // Content types 2 to 4 go through MessageSender, which first uploads
                            // media content that has a local URL. Type 1 and every other type go
                            // straight to the message RPC.
                            switch (mMessageContent.type()) {
                                case 1:
                                    IMService.getInstance().getMessageRpc().sendMessage(MessageImpl.this, listener);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    MessageSender.sendMessage(MessageImpl.this, listener);
                                    break;
                                default:
                                    IMService.getInstance().getMessageRpc().sendMessage(MessageImpl.this, listener);
                                    break;
                            }
                        }
                    }

                    @Override
                    public RpcTask<Void, MessageImpl>.RpcResult postProcess(RpcTask<Void, MessageImpl>.RpcResult rpcResult) {
                        TraceWrapper trace = null;
                        try {
                            trace = TraceLogger.createTrace("[TAG] Msg send after");
                            if (rpcResult.success) {
                                trace.info("[API] Rpc send msg " + rpcResult.result.messageId() +
                                           " suc, t=" + rpcResult.result.createdAt());
                                // This object is marked SENT. The returned message then replaces
                                // the cache entry stored under oldMid, and the conversation's
                                // latest message changes only when replaceMessage returns true.
                                mMessageStatus = MessageStatus.SENT;

                                MessageImpl message = rpcResult.result;

                                // 更新msgcache
                                boolean needUpdateConv =
                                        IMService.getInstance().getMessageCache()
                                                .replaceMessage(cid, oldMid, message);

                                // 更新convcache
                                if (needUpdateConv) {
                                    IMService.getInstance().getConversationCache().updateLatestMessage(cid, message);
                                }
                            } else {
                                trace.error("[API] Rpc send msg err " + rpcResult.errorCode + " " +
                                            rpcResult.errorMessage);
                                // A failed send falls back to OFFLINE, the same status a new
                                // message starts with.
                                mMessageStatus = MessageStatus.OFFLINE;

                                // 如果不是取消错误就去更新状态
                                if(!ErrorCode.ERR_CODE_CANCELED.equals(rpcResult.errorCode)) {
                                    // MessageSender reports ERR_CODE_CANCELED when the audio
                                    // controller's state is 2. Such sends still become OFFLINE,
                                    // but post no update events.
                                    IMService.getInstance().getMessageEventPoster()
                                            .postUpdated(MessageImpl.this);
                                    IMService.getInstance().getConversationEventPoster()
                                            .postConversationChanged(mConversation);
                                }
                            }
                        } finally {
                            TraceLogger.endTrace(trace);
                        }
                        return rpcResult;
                    }
                }.start();
            }
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * Runs the overridable doAfter hook, then stores this object in the message cache and makes it
     * the conversation's latest message. sendTo calls it on the executor before any upload or RPC
     * starts.
     */
    private void checkAndSave(final String cid) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg checkSend");
            doAfter();

            IMService.getInstance().getMessageCache().putMessage(cid, this);

            // 更新convcache
            IMService.getInstance().getConversationCache().updateLatestMessage(cid, this);
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int sendProgress() {
        return mSendProgress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long senderId() {
        return mSenderId;
    }

    @Override
    public final MessageType messageType() {
        return mMessageType;
    }

    @Override
    public final CreatorType creatorType() {
        return mCreatorType;
    }

    @Override
    public final long createdAt() {
        return mCreatedAt;
    }

    @Override
    public final int unReadCount() {
        return mUnreadCount;
    }

    @Override
    public final int receiverCount() {
        return mTotalCount;
    }

    /**
     * Queues a read receipt only when the user is logged in, the message is not yet read, it has a
     * valid server id and it was sent by someone else. The null callback makes a failed login
     * check silent, and mIsRead itself is not changed here.
     */
    @Override
    public final void read() {
        String cid = null;

        if (RequestHelper.checkLogin(null, getIMContext()) && !mIsRead &&
            !RequestHelper.isInvalidMid(mMid) && getIMContext().getUid() != mSenderId) {
            cid = mConversation == null ? null : mConversation.conversationId();
            if (!TextUtils.isEmpty(cid)) {
                // Registers the conversation id and message id with the MessageReadTask singleton,
                // then asks that task to execute.
                MessageReadTask.getInstance().addUnreadMid(cid, mMid);
                MessageReadTask.getInstance().execute();
            }
        }
    }

    @Override
    public final boolean allReceiversRead() {
        // True only when the count is exactly 0; unreadMembers and messageReceivers refresh that
        // count.
        return mUnreadCount == 0;
    }

    @Override
    public final boolean iHaveRead() {
        return mIsRead;
    }

    /**
     * Removes the message on the server, then from the local caches once the result is successful.
     */
    @Override
    public final void delete(final Callback<Void> callback) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg del start");
            trace.info("[API] Msg del " + mMid);
            if (!RequestHelper.checkLogin(callback, getIMContext())) {
                return;
            }

            new RpcTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, Callback<Void> listener) {
                    // A message without a valid server id exists only locally, so success is
                    // reported directly and no server request is made.
                    if (RequestHelper.isInvalidMid(mMid)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        List<Long> mids = new ArrayList<Long>(1);
                        mids.add(mMid);
                        IMService.getInstance().getMessageRpc().removeMessages(mids, listener);
                    }
                }

                @Override
                public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                    // Local cache cleanup happens only for a successful result; a failed delete
                    // leaves the caches untouched.
                    if (rpcResult.success) {
                        deleteMessage();
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * Removes this message from its conversation's cache. If it was the conversation's latest
     * message, or the conversation has none, the old latest is marked DELETED and the newest
     * remaining cached message, possibly null, becomes the latest.
     */
    private void deleteMessage() {
        String cid = mConversation == null ? null : mConversation.conversationId();
        if (IMService.getInstance().getMessageCache().removeMessage(cid, this)) {
            ConversationImpl co = IMService.getInstance().getConversationCache().getConversation(cid);
            if (null != co) {
                MessageImpl lastMessage = (MessageImpl)co.latestMessage();
                // Matches by id rather than by reference, because the conversation may hold a
                // different object for the same message.
                if (null == lastMessage || lastMessage.mMid == mMid) {
                    if (null != lastMessage) {
                        lastMessage.mMessageStatus = MessageStatus.DELETED;
                    }

                    MessageImpl message = IMService.getInstance().getMessageCache().getLatestMessage(cid);
                    IMService.getInstance().getConversationCache().updateLatestMessage(cid, message);
                }
            }
        }
    }

    @Override
    public final MessageStatus status() {
        return mMessageStatus;
    }

    @Override
    public final long tag() {
        return mTag;
    }

    @Override
    public final String extension(String key) {
        return mExtension == null ? null : mExtension.get(key);
    }

    @Override
    public final long privateTag() {
        return mPrivateTag;
    }

    /**
     * Sends a new private tag for the current user and, on success, writes it into the message
     * cache. No callback is taken, so outcomes are only traced.
     */
    @Override
    public final void updatePrivateTag(final long tag) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg updatePriTag start");
            trace.info("[API] Msg updatePriTag " + mMid + " tag=" + tag);
            if (mPrivateTag == tag) {
                return;
            }

            if (!RequestHelper.checkLogin(null, getIMContext())) {
                return;
            }

            new RpcTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, final Callback<Void> listener) {
                    // An offline message reports success without contacting the server.
                    if (RequestHelper.isInvalidMid(mMid)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        // The request targets just one uid, the current user's.
                        List<Long> mids = new ArrayList<Long>();
                        mids.add(getIMContext().getUid());
                        IMService.getInstance().getMessageRpc().updatePrivateTag(mMid, tag, mids, listener);
                    }
                }

                @Override
                public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                    if (rpcResult.success) {
                        String cid = mConversation == null ? null : mConversation.conversationId();
                        // The cache receives this object and the new tag; this method does not
                        // assign mPrivateTag itself.
                        IMService.getInstance().getMessageCache().updatePrivateTag(cid, MessageImpl.this, tag);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    @Override
    public final String privateExtension(String key) {
        return mPrivateExtension == null ? null : mPrivateExtension.get(key);
    }

    @Override
    public final void updatePrivateExtension(String key, String val) {
    }

    /**
     * Pushes a replacement extension map to the server, then to the message cache on success. A
     * null map sent while mExtension is non-null is not skipped; it goes to the server like any
     * other change.
     */
    @Override
    public final void updateExtension(final Map<String, String> extension) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg updateExt start");
            trace.info("[API] updateExt start -> mid=" + mMid);
            // Nothing is sent when both maps are null or the new map equals the current one by
            // Map.equals.
            if ((mExtension == null && extension == null) ||
                (extension != null && extension.equals(mExtension))) {
                return;
            }

            if (!RequestHelper.checkLogin(null, getIMContext())) {
                return;
            }

            new RpcTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, final Callback<Void> rpcHandler) {
                    IMService.getInstance().getMessageRpc().updateExtension(mMid, extension, rpcHandler);
                }

                @Override
                public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                    if (rpcResult.success) {
                        String cid = mConversation == null ? null : mConversation.conversationId();
                        // The cache receives this object and the new map; mExtension is not
                        // assigned directly here.
                        IMService.getInstance().getMessageCache()
                                .updateExtension(cid, MessageImpl.this, extension);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    @Override
    public final void unreadMembers(final Callback<List<MessageReceiver>> callback) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg unreadMember start");
            trace.info("[API] Msg unreadMember " + mMid);
            // Rejected synchronously when the message has no valid server id, since the server
            // cannot list its readers.
            if (RequestHelper.isInvalidMid(mMid)) {
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " message is offline");
                return;
            }

            if (!RequestHelper.checkLogin(callback, getIMContext())) {
                return;
            }

            new RpcTask<Void, List<MessageReceiver>>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, final Callback<List<MessageReceiver>> listener) {
                    IMService.getInstance().getMessageRpc().listUnreadMembers(mMid, listener);
                }

                @Override
                public RpcTask<Void, List<MessageReceiver>>.RpcResult postProcess(
                        RpcTask<Void, List<MessageReceiver>>.RpcResult rpcResult) {
                    if (rpcResult.success && rpcResult.result != null) {
                        // The unread count is the list size. mUnreadCount changes only when the
                        // cache accepts the new value, which keeps this object and the cache in
                        // step.
                        int count = rpcResult.result.size();
                        if (mUnreadCount != count) {
                            String cid = mConversation == null ? null
                                    : mConversation.conversationId();
                            if (IMService.getInstance().getMessageCache()
                                    .updateUnreadCount(cid, MessageImpl.this, count, mTotalCount)) {
                                mUnreadCount = count;
                            }
                        }
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    @Override
    public final MessageContent messageContent() {
        return mMessageContent;
    }

    @Override
    public final AudioStreamController getAudioStreamController() {
        return mController;
    }

    @Override
    public final boolean isAt() {
        // True when the current user's uid is one of the map keys; a null map means no one was
        // mentioned.
        return mAtOpenIds != null && mAtOpenIds.containsKey(getIMContext().getUid());
    }

    @Override
    public final Map<Long, String> atOpenIds() {
        return mAtOpenIds;
    }

    /**
     * Only the local message cache is updated; no server request is made and no result is
     * reported.
     */
    @Override
    public final void updateLocalExtras(final Map<String, String> extras) {
        if (!RequestHelper.checkLogin(null, getIMContext())) {
            return;
        }

        new RpcTask<Void, Void>(null, false, getIMContext().getExecutor()) {
            @Override
            public void execute(Void param, final Callback<Void> rpcHandler) {
                String cid = mConversation == null ? null : mConversation.conversationId();
                IMService.getInstance().getMessageCache().updateLocalExtras(cid, MessageImpl.this, extras);
            }
        }.start();
    }

    @Override
    public final Map<String, String> localExtras() {
        return mLocalExtras;
    }

    @Override
    public final void messageReceivers(final Callback<List<MessageReceiver>> callback) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Msg receiver start");
            trace.info("[API] Msg receiver " + mMid);
            // Offline messages are rejected synchronously with a params error.
            if (RequestHelper.isInvalidMid(mMid)) {
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " message is offline");
                return;
            }

            if (!RequestHelper.checkLogin(callback, getIMContext())) {
                return;
            }

            new RpcTask<Void, List<MessageReceiver>>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, final Callback<List<MessageReceiver>> listener) {
                    IMService.getInstance().getMessageRpc().listMessageReceivers(null, mMid, listener);
                }

                @Override
                public RpcTask<Void, List<MessageReceiver>>.RpcResult postProcess(
                        final RpcTask<Void, List<MessageReceiver>>.RpcResult rpcResult) {
                    if (rpcResult.success && rpcResult.result != null) {
                        TraceLogger.logInfo("[TAG] Msg receiver after", "[API] msg receivers " + rpcResult.result.size());
                        // Counting and the cache update are queued on the executor as a separate
                        // task, so postProcess returns the result without waiting for mUnreadCount
                        // to change.
                        getIMContext().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Null entries are skipped. For example, receivers that are READ,
                                // unread and null give a count of 1.
                                int count = 0;
                                for (MessageReceiver receiver : rpcResult.result) {
                                    if (receiver != null && receiver.readStatus() != ReadStatus.READ) {
                                        count++;
                                    }
                                }

                                if (mUnreadCount != count) {
                                    String cid = mConversation == null ? null
                                            : mConversation.conversationId();
                                    if (IMService.getInstance().getMessageCache()
                                            .updateUnreadCount(cid, MessageImpl.this, count, mTotalCount)) {
                                        mUnreadCount = count;
                                    }
                                }
                            }
                        });
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * An equal message yields 0 immediately. A message in the same conversation is measured by the
     * cache on the executor. Any other message gets a params error.
     */
    @Override
    public final void compareOffset(final Message message, final CreatorType type, final Callback<Integer> callback) {
        if (equals(message)) {
            CallbackUtils.onSuccess(callback, 0);
        } else if (mConversation != null && mConversation.equals(message.conversation())) {
            if (!RequestHelper.checkLogin(callback, getIMContext())) {
                return;
            }

            new RpcTask<Void, Integer>(callback, false, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, final Callback<Integer> listener) {
                    int offset = IMService.getInstance().getMessageCache()
                            .getOffset(mConversation.conversationId(), MessageImpl.this, message, type);

                    // The cache's 0 is treated as not found, because equal messages were already
                    // answered above.
                    if (offset == 0) {
                        listener.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " message not exist");
                    } else {
                        listener.onSuccess(offset);
                    }
                }
            }.start();
        } else {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " message not in same conversation");
        }
    }

    /**
     * Offset 0 returns this message synchronously. Otherwise the cache looks up the message offset
     * steps away in the same conversation, and even a null lookup result is delivered through
     * onSuccess.
     */
    @Override
    public final void getOffsetMessage(final int offset, final CreatorType type, final boolean isContinued, final Callback<Message> callback) {
        if (offset == 0) {
            CallbackUtils.onSuccess(callback, this);
        } else if (mConversation == null) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " conversation is null");
        } else if (RequestHelper.checkLogin(callback, getIMContext())) {
            new RpcTask<Void, Message>(callback, false, getIMContext().getExecutor()) {
                @Override
                public void execute(Void param, final Callback<Message> listener) {
                    Message msg = IMService.getInstance().getMessageCache()
                            .getOffsetMessage(mConversation.conversationId(), MessageImpl.this, offset, type, isContinued);

                    listener.onSuccess(msg);
                }
            }.start();
        }
    }

    /**
     * Messages match only within the same non-null conversation. Within it, they match by equal
     * mMid, or by equal sender plus an equal non-empty local id. For example, two objects with
     * different mids but the same sender and local id are still equal.
     */
    @Override
    public final boolean equals(Object o) {
        boolean ret = false;
        if (null != o && o instanceof MessageImpl) {
            if (o != this) {
                MessageImpl other = (MessageImpl)o;
                if (null != mConversation && mConversation.equals(other.mConversation) &&
                    (other.mMid == mMid ||
                     (other.mSenderId == mSenderId && !TextUtils.isEmpty(mLocalId) &&
                      mLocalId.equals(other.mLocalId)))) {
                    ret = true;
                }
            } else {
                // 同一个对象认为相等
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Orders by mCreatedAt and ranks this message after a null argument. For example, 100 against
     * 250 gives an interval of -150 and returns -1; equal times return 0; a later time returns 1.
     */
    @Override
    public final int compareTo(Message another) {
        int ret = 1;
        if (null != another) {
            long interval = mCreatedAt - another.createdAt();
            if (interval < 0) {
                ret = -1;
            } else if (interval <= 0) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Uses mProxy's factory when one is installed, so subclasses can be supplied to the rest of
     * the library.
     */
    public static MessageImpl newInstance() {
        return mProxy == null ? new MessageImpl() : mProxy.newInstance();
    }

    /**
     * Empty hook that checkAndSave runs before the message is cached; it is not final, so
     * subclasses may override it.
     */
    public void doAfter() {

    }
}
