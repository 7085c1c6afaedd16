/*
 * Runs each request as an RpcTask on the context's executor. execute produces raw data, either
 * from ConversationCache or through ConversationRpc, and postProcess adjusts the result and
 * updates the cache before the callback receives it. The cache and the RPC object are looked up
 * from the IMService singleton on every use, not held. Listener registration is passed straight to
 * IMService's conversation event poster.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.im.CodeInfo;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationCache;
import com.alibaba.wukong.im.ConversationCard;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMConstants;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.RequestHelper;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.base.IMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton; mIMContext comes from field injection. Every call checks the login first and runs on
 * the context's executor; results reach the callback on the main thread.
 */
@Singleton
public class ConversationServiceImpl implements ConversationService {
    @Inject
    protected ImContext mIMContext;

    private static ConversationCache cache() {
        return IMService.getInstance().getConversationCache();
    }

    private static ConversationRpc rpc() {
        return IMService.getInstance().getConversationRpc();
    }

    /**
     * The first listing after login merges the server's newest conversations and their latest
     * messages into the cache; when that fails the local list is served. Example: pos 20, limit 10 gives the 21st to 30th.
     */
    @Override
    public void listConversations(Callback<List<Conversation>> callback, final int pos, final int limit) {
        // pos may be 0 but limit must be at least 1; either violation is reported before the login
        // check.
        if (pos < 0 || limit <= 0) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid pos or limit");
            return;
        }
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, List<Conversation>>(callback, true, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, final Callback<List<Conversation>> listener) {
                // ConversationCache.initialized is static and shared. Once it is true, later
                // listings skip the server and read only the cache.
                if (ConversationCache.initialized) {
                    // The list itself is built in postProcess from the cache, so execute only
                    // signals completion with null.
                    listener.onSuccess(null);
                    return;
                }
                // Requests pos + limit conversations so that the server's reply covers the whole
                // requested page. Example: pos 20 and limit 10 ask for 30.
                rpc().listNewest(pos + limit, new Callback<List<ConversationImpl>>() {
                    @Override
                    public void onSuccess(List<ConversationImpl> data) {
                        // Relies on fromModels never returning null. Conversations are added to
                        // the in-memory cache and then persisted.
                        if (!data.isEmpty()) {
                            cache().addConversations(data);
                            cache().saveConversations(data);
                        }
                        // Set only on a successful reply, even an empty one, so a failed sync is
                        // retried on the next listing.
                        ConversationCache.initialized = true;
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onException(String code, String reason) {
                        TraceLogger.logError("[TAG] ConvService list", "[API] sync convs err " + code);
                        // The error is logged and reported as success, so postProcess serves
                        // whatever the local cache already holds.
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onProgress(List<ConversationImpl> data, int progress) {
                    }
                });
            }

            @Override
            public RpcTask<Void, List<Conversation>>.RpcResult postProcess(RpcTask<Void, List<Conversation>>.RpcResult rpcResult) {
                List<Conversation> all = cache().getConversations(pos + limit);
                if (all == null) {
                    rpcResult.success = false;
                    rpcResult.errorCode = IMConstants.ErrorCode.ERR_CODE_DATABASE;
                    rpcResult.errorMessage = IMConstants.ErrorCode.ERR_DESC_DATABASE;
                } else {
                    // Math.min keeps an out-of-range pos from throwing. Example: with 25 cached,
                    // pos 20 gives items 20 to 24, and pos 40 gives an empty list. The copy
                    // detaches the result from the cache's list.
                    rpcResult.result = new ArrayList<Conversation>(all.subList(Math.min(pos, all.size()), all.size()));
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * The cached conversation, else the server's, which is then cached.
     */
    @Override
    public void getConversation(Callback<Conversation> callback, final String conversationId) {
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, ConversationImpl>(callback, true, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<ConversationImpl> listener) {
                // On a cache miss the server is asked; an empty id is then refused by
                // ConversationRpc's checkCid.
                ConversationImpl conversation = cache().getCachedConversation(conversationId);
                if (conversation != null) {
                    listener.onSuccess(conversation);
                } else {
                    rpc().fetchConversation(conversationId, listener);
                }
            }

            @Override
            public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                return cacheFetched(rpcResult);
            }
        }.start();
    }

    /**
     * Replaces a fetched conversation by the cached object once it is merged.
     */
    private RpcTask<Void, ConversationImpl>.RpcResult cacheFetched(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
        // If the conversation is already cached, that instance is returned. Otherwise the fetched
        // one is merged, and it is re-read only when the merge reports a change. If neither yields
        // an object, the fetched object is returned as is.
        if (rpcResult.success && rpcResult.result != null) {
            ConversationImpl cached = cache().getConversation(rpcResult.result.mConversationId);
            if (cached == null && cache().mergeConversation(rpcResult.result) > 0) {
                cached = cache().getConversation(rpcResult.result.mConversationId);
            }
            if (cached != null) {
                rpcResult.result = cached;
            }
        }
        return rpcResult;
    }

    @Override
    public void getTotalUnreadCount(Callback<Integer> callback, final boolean includeMuted) {
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, Integer>(callback, false, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<Integer> listener) {
                // Answered from the cache alone, with no server request.
                listener.onSuccess(cache().getUnreadCount(includeMuted));
            }
        }.start();
    }

    @Override
    public void createConversation(Callback<Conversation> callback, String title, String icon, Message message,
            int type, Long... openIds) {
        // This overload uses tag 0 and no extension.
        createConversation(callback, title, icon, message, type, 0, null, openIds);
    }

    /**
     * The server gives the id (a single chat's existing one, if any); the conversation is then
     * fetched and cached.
     */
    @Override
    public void createConversation(Callback<Conversation> callback, final String title, final String icon,
            final Message message, final int type, final long tag, final Map<String, String> extension,
            Long... openIds) {
        // Calling with no ids gives an empty list, not null; null only arises when null is passed
        // explicitly for the varargs.
        final List<Long> ids = openIds == null ? null : Arrays.asList(openIds);
        if (!RequestHelper.checkOpenIds(callback, ids) || !RequestHelper.checkMessage(callback, message)
                || !RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, ConversationImpl>(callback, true, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, final Callback<ConversationImpl> listener) {
                // message must be a MessageImpl, since it is cast here on the executor thread.
                rpc().createConversation(title, icon, (MessageImpl) message, type, tag, extension, ids,
                        new Callback<String>() {
                            @Override
                            public void onSuccess(String cid) {
                                // Creation answers only an id, so a second request fetches the
                                // full conversation for the listener.
                                rpc().fetchConversation(cid, listener);
                            }

                            @Override
                            public void onException(String code, String reason) {
                                listener.onException(code, reason);
                            }

                            @Override
                            public void onProgress(String data, int progress) {
                            }
                        });
            }

            @Override
            public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                if (rpcResult.success && rpcResult.result != null) {
                    // Merging before cacheFetched lets its lookup find the new conversation in the
                    // cache and return that instance.
                    cache().mergeConversation(rpcResult.result);
                }
                return cacheFetched(rpcResult);
            }
        }.start();
    }

    @Override
    public void addMembers(Callback<List<Long>> callback, final String conversationId, final Message notifyMessage,
            Long... openIds) {
        changeMembers(callback, conversationId, notifyMessage, true, openIds);
    }

    @Override
    public void removeMembers(Callback<List<Long>> callback, final String conversationId,
            final Message notifyMessage, Long... openIds) {
        changeMembers(callback, conversationId, notifyMessage, false, openIds);
    }

    /**
     * The cached member count follows the ids the server added or removed.
     */
    private void changeMembers(Callback<List<Long>> callback, final String cid, final Message message,
            final boolean add, Long... openIds) {
        final List<Long> ids = openIds == null ? null : Arrays.asList(openIds);
        if (!RequestHelper.checkOpenIds(callback, ids) || !RequestHelper.checkMessage(callback, message)
                || !RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, List<Long>>(callback, true, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<List<Long>> listener) {
                if (add) {
                    rpc().addMembers(cid, ids, (MessageImpl) message, listener);
                } else {
                    rpc().removeMembers(cid, ids, (MessageImpl) message, listener);
                }
            }

            @Override
            public RpcTask<Void, List<Long>>.RpcResult postProcess(RpcTask<Void, List<Long>>.RpcResult rpcResult) {
                // The cached count is changed only when the conversation is cached and the call
                // succeeded. It moves by the number of ids the server reports, not the number
                // requested. Example: 5 members and 2 of 3 requested ids added gives 7; 1 removed
                // from 5 gives 4.
                ConversationImpl conversation = cache().getCachedConversation(cid);
                if (rpcResult.success && rpcResult.result != null && conversation != null) {
                    int diff = rpcResult.result.size();
                    cache().updateTotalMembers(cid, conversation.mTotalMembers + (add ? diff : -diff));
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void listMembers(Callback<List<Member>> callback, final String conversationId, final int pos,
            final int limit) {
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, List<Member>>(callback, false, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<List<Member>> listener) {
                // pos and limit are passed on unchecked as the server's offset and count.
                rpc().listMembers(conversationId, pos, limit, listener);
            }
        }.start();
    }

    /**
     * Hidden on the server first, then in the cache; their messages stay.
     */
    @Override
    public void removeConversations(Callback<Void> callback, final String... conversationIds) {
        // An empty or null array is refused locally with the params error.
        if (conversationIds == null || conversationIds.length == 0) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " conversationIds is empty");
            return;
        }
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                rpc().hides(Arrays.asList(conversationIds), listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    // The cache is changed only after the server succeeded, so a failure leaves
                    // the local list as it was.
                    cache().hideConversations(conversationIds);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void addConversationChangeListener(ConversationChangeListener listener) {
        // All four listener methods delegate to the shared event poster; a listener is removed
        // through the remove method that matches the add method used.
        IMService.getInstance().getConversationEventPoster().addChangeListener(listener);
    }

    @Override
    public void removeConversationChangeListener(ConversationChangeListener listener) {
        IMService.getInstance().getConversationEventPoster().removeChangeListener(listener);
    }

    @Override
    public void addConversationListener(ConversationListener listener) {
        IMService.getInstance().getConversationEventPoster().addListener(listener);
    }

    @Override
    public void removeConversationListener(ConversationListener listener) {
        IMService.getInstance().getConversationEventPoster().removeListener(listener);
    }

    @Override
    public void getCode(Callback<CodeInfo> callback, final String conversationId) {
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, CodeInfo>(callback, false, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<CodeInfo> listener) {
                rpc().getCode(conversationId, listener);
            }
        }.start();
    }

    @Override
    public void resetAllUnreadCount() {
        // With a null callback, a failed login check reports nothing, and a success is never
        // reported either.
        if (RequestHelper.checkLogin(null, mIMContext)) {
            mIMContext.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Clears unread counts in the cache only; this method sends no server request.
                    cache().clearAllUnread();
                }
            });
        }
    }

    @Override
    public void verifyCode(Callback<ConversationCard> callback, final String code) {
        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, ConversationCard>(callback, false, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<ConversationCard> listener) {
                rpc().verifyCode(code, listener);
            }
        }.start();
    }
}
