/*
 * Public message API built on MessageRpc and the local caches. It registers listeners with the
 * message event poster, deletes messages on the server and from the cache, and installs a
 * process-wide MessageProxy. Both delete methods check cid and ids, check login, and then run
 * their work as an RpcTask on the ImContext executor, inside a trace that is ended in finally.
 * After a delete, refreshConversationLatestMessage drops the ids from the message cache and, if
 * the conversation's latest message was among them, replaces it with the newest message left in
 * the cache.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageProxy;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.RequestHelper;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageServiceImpl implements MessageService {
    @Inject
    protected ImContext mIMContext;

    @Override
    public void addMessageListener(MessageListener listener) {
        // Null listeners are ignored silently, with no error.
        if (listener != null) {
            IMService.getInstance().getMessageEventPoster().addListener(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        if (listener != null) {
            IMService.getInstance().getMessageEventPoster().removeListener(listener);
        }
    }

    @Override
    public void removeMessages(Callback<Void> callback, final String cid, Long... messageIds) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] Remove msgs start");
            trace.info("[API] RemoveMsgs start -> cid=" + cid);
            if (TextUtils.isEmpty(cid)) {
                trace.error("[API] Param conv null");
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " conversationId is invalid");
                return;
            }
            if (messageIds == null || messageIds.length == 0) {
                trace.error("[API] Param msgIds null");
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageIds");
                return;
            }
            // Continues only when RequestHelper.checkLogin, which is given the callback, returns
            // true.
            if (!RequestHelper.checkLogin(callback, mIMContext)) {
                return;
            }
            // allMids keeps every id, including nulls and local ids, so the cache cleanup also
            // covers messages that never reached the server.
            final List<Long> allMids = Arrays.asList(messageIds);
            trace.info("[API] MsgIds sz=" + messageIds.length);
            // 更新latest message
            new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {
                @Override
                public void execute(Void input, final Callback<Void> listener) {
                    List<Long> onlineMids = new ArrayList<Long>();
                    // For ids [12, null, x] where isInvalidMid(x) is true, only 12 is sent to the
                    // server, while all three are later removed from the cache.
                    for (Long mid : messageIds) {
                        // local message delete directly
                        if (mid != null && !RequestHelper.isInvalidMid(mid)) {
                            onlineMids.add(mid);
                        }
                    }
                    if (!onlineMids.isEmpty()) {
                        IMService.getInstance().getMessageRpc().removeMessages(onlineMids, listener);
                    } else if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult result) {
                    // The cache only changes after success, so a server failure leaves the cached
                    // messages and the latest message untouched.
                    if (result.success) {
                        refreshConversationLatestMessage(cid, allMids);
                    }
                    return result;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    @Override
    public void removeLocalMessages(Callback<Void> callback, final String cid,
            Long... messageIds) {
        TraceWrapper trace = null;

        try {
            trace = TraceLogger.createTrace("[TAG] Remove local msgs start");

            if (TextUtils.isEmpty(cid)) {
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " conversationId is invalid");
                return;
            }

            if (messageIds == null || messageIds.length == 0) {
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageIds");
                return;
            }

            trace.info("[API] RemoveLocalMsgs start -> cid=" + cid + " size=" + messageIds.length);

            if (!RequestHelper.checkLogin(callback, mIMContext)) {
                return;
            }

            // 清除本地消息,需要更新latest message
            new RpcTask<Void, Void>(callback, false, mIMContext.getExecutor()) {
                @Override
                public void execute(Void input, final Callback<Void> listener) {

                    // The local path never contacts the server; it clears the cache and completes
                    // the original callback directly instead of listener.
                    List<Long> allMids = Arrays.asList(messageIds);
                    refreshConversationLatestMessage(cid, allMids);
                    CallbackUtils.onSuccess(callback, null);
                }

            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }

    }

    private void refreshConversationLatestMessage(String cid, List<Long> allMids) {
        ArrayList<Message> cachedMsgs = IMService.getInstance().getMessageCache()
                .removeMessages(cid, allMids);
        // If none of the ids were cached, the conversation's latest message is left as it is.
        if (cachedMsgs != null && !cachedMsgs.isEmpty()) {
            ConversationImpl conv = IMService.getInstance().getConversationCache()
                    .getConversation(cid);
            if (conv != null) {
                MessageImpl latest = (MessageImpl) conv.latestMessage();
                // Recomputes the latest message only when there is none or it was just deleted;
                // otherwise the current latest stays.
                if (latest == null || allMids.contains(latest.mMid)) {
                    // 标记删除
                    if (latest != null) {
                        latest.mMessageStatus = Message.MessageStatus.DELETED;
                    }
                    // 取缓存中最新的消息更新会话的latest message
                    MessageImpl message = IMService.getInstance().getMessageCache().getLatestMessage(cid);
                    IMService.getInstance().getConversationCache().updateLatestMessage(cid, message);
                }
            }
        }
    }

    @Override
    public void setMessageProxy(MessageProxy proxy) {
        // Sets a static field, so the proxy applies to every MessageImpl in the process and
        // replaces any proxy set earlier.
        MessageImpl.mProxy = proxy;
    }
}
