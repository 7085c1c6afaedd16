/*
 * Holds one conversation's fields and implements every Conversation operation on them. Reads
 * return this object's fields, while each change goes by the captured conversation id.
 * Server-backed changes run as an RpcTask: execute calls the conversation RPC, and postProcess
 * writes the cache only on success. Local-only changes (draft, unread count, at-me flag, local
 * extras) are queued on the IM context's executor. Message listing combines the message cache with
 * the message RPC. Ordering and equality rest on the top value, the last-modify time and the id.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation as the cache and the DB keep it. A copy may travel through an Intent, so every
 * change goes to the cache by conversation id and acts on the cached object.
 */
public class ConversationImpl implements Conversation {

    /**
     * Explicit, so the serialized form does not depend on a computed default.
     */
    private static final long serialVersionUID = -3725873519632468102L;

    public String mConversationId;
    public int mType;
    public String mTitle;
    public String mIcon;
    public int mUnreadCount;
    public String mDraft;
    /**
     * A new object starts as NORMAL and, by the default below, with notifications on, so one built
     * without a model is visible and notifies.
     */
    public ConversationStatus mStatus = ConversationStatus.NORMAL;
    public int mTotalMembers;
    public Map<String, String> mExtension;
    public Map<String, String> mPrivateExtension;
    public long mCreatedAt;
    public boolean mNotificationEnabled = true;
    public boolean mHasUnreadAtMe;
    public Map<String, String> mLocalExtras;
    /**
     * Larger values sort first in compareTo; fromBaseModel fills it from the model's sort field.
     */
    public long mTop;
    public long mLastModify;
    public long mTag;
    public int mFlag;
    public MessageImpl mLatestMessage;

    public ConversationImpl() {
    }

    /**
     * Copies every field; the latest message is kept when the argument has none.
     */
    public void copyFrom(ConversationImpl other) {
        if (other == null) {
            return;
        }
        mConversationId = other.mConversationId;
        mType = other.mType;
        mTitle = other.mTitle;
        mIcon = other.mIcon;
        mUnreadCount = other.mUnreadCount;
        mDraft = other.mDraft;
        mStatus = other.mStatus;
        mTotalMembers = other.mTotalMembers;
        // The maps are assigned by reference, so afterwards both objects share the same extension,
        // private extension and local extras maps.
        mExtension = other.mExtension;
        mPrivateExtension = other.mPrivateExtension;
        mCreatedAt = other.mCreatedAt;
        mNotificationEnabled = other.mNotificationEnabled;
        mHasUnreadAtMe = other.mHasUnreadAtMe;
        mLocalExtras = other.mLocalExtras;
        mTop = other.mTop;
        mLastModify = other.mLastModify;
        mTag = other.mTag;
        mFlag = other.mFlag;
        if (other.mLatestMessage != null) {
            mLatestMessage = other.mLatestMessage;
        }
    }

    /**
     * Returns null for a null model. Only notificationOff == 1 turns notifications off.
     */
    public static ConversationImpl fromBaseModel(BaseConversationModel model, long myOpenId) {
        if (model == null) {
            return null;
        }
        // Only server-side fields are set; the unread count, draft, at-me flag, local extras,
        // last-modify time, flag and latest message keep their defaults.
        ConversationImpl conversation = new ConversationImpl();
        conversation.mConversationId = model.conversationId;
        conversation.mType = Utils.intValue(model.type);
        conversation.mTotalMembers = Utils.intValue(model.memberCount);
        conversation.mTitle = model.title;
        conversation.mIcon = model.icon;
        conversation.mExtension = model.extension;
        conversation.mCreatedAt = Utils.longValue(model.createAt);
        conversation.mPrivateExtension = model.memberExtension;
        conversation.mNotificationEnabled = Utils.intValue(model.notificationOff) != 1;
        conversation.mTag = Utils.longValue(model.tag);
        conversation.mTop = Utils.longValue(model.sort);
        conversation.mStatus = ConversationStatus.fromValue(Utils.intValue(model.status));
        return conversation;
    }

    /**
     * Fetched from the IMService singleton on each call, because the object keeps no reference to
     * the context.
     */
    private static ImContext context() {
        return IMService.getInstance().getIMContext();
    }

    private static ConversationCache cache() {
        return IMService.getInstance().getConversationCache();
    }

    /**
     * Runs a cache-only change on the executor; nothing runs when not logged in.
     */
    private static void runLocal(Runnable runnable) {
        // No callback is given, so the caller gets no report either way. The cache change is
        // applied later on the executor thread, not before this returns.
        if (RequestHelper.checkLogin(null, context())) {
            context().getExecutor().execute(runnable);
        }
    }

    @Override
    public int type() {
        return mType;
    }

    @Override
    public String conversationId() {
        return mConversationId;
    }

    @Override
    public String title() {
        return mTitle;
    }

    @Override
    public void updateTitle(final String title, final Message message, Callback<Void> callback) {
        // Both checks receive the callback, and the method stops if either fails; the message
        // check runs first.
        if (!RequestHelper.checkMessage(callback, message) || !RequestHelper.checkLogin(callback, context())) {
            return;
        }
        // The id is captured now, so the task and its cache write target this conversation even if
        // the field changes before the task runs.
        final String cid = mConversationId;
        // execute starts the RPC with the task's listener; postProcess then receives the outcome,
        // and the result it returns is what the task goes on with.
        new RpcTask<Void, Void>(callback, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                IMService.getInstance().getConversationRpc().updateTitle(cid, title, (MessageImpl) message, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                // The cache is written only after the server accepted the change, so a failed RPC
                // leaves the local title as it was.
                if (rpcResult.success) {
                    cache().updateTitle(cid, title);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public String icon() {
        return mIcon;
    }

    @Override
    public void updateIcon(final String icon, final Message message, Callback<Void> callback) {
        if (!RequestHelper.checkMessage(callback, message) || !RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(callback, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                IMService.getInstance().getConversationRpc().updateIcon(cid, icon, (MessageImpl) message, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                // As with the title, the cache is written only on server success.
                if (rpcResult.success) {
                    cache().updateIcon(cid, icon);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public long createdAt() {
        return mCreatedAt;
    }

    /**
     * A single chat's id is "<openId>:<openId>"; the part that is not the current user is the
     * other party. Other conversations give 0.
     */
    @Override
    public long getOtherOpenId() {
        // Set to -1 when there is no id, so a missing id falls into the 0 case below.
        int index = mConversationId == null ? -1 : mConversationId.indexOf(':');
        if (mType != ConversationType.CHAT || index < 0) {
            return 0;
        }
        long first = Utils.toLong(mConversationId.substring(0, index));
        long second = Utils.toLong(mConversationId.substring(index + 1));
        // For id "100:200" with uid 200, first is 100 and is not the uid, so 100 is returned; with
        // uid 100 the result is 200. When neither part matches the uid, the first part is
        // returned.
        return first == context().getUid() ? second : first;
    }

    @Override
    public Map<String, String> extension() {
        return mExtension;
    }

    @Override
    public String extension(String key) {
        return mExtension == null ? null : mExtension.get(key);
    }

    /**
     * Sets one key on top of the cached conversation's extension.
     */
    @Override
    public void updateExtension(String key, String value) {
        // The cached object is preferred because this instance may be an outdated copy; without a
        // cached entry, this object's own extension is the base.
        ConversationImpl conv = cache().getConversation(mConversationId);
        Map<String, String> old = (conv == null ? this : conv).mExtension;
        // A fresh map is built, so neither the cached map nor this one changes before the server
        // confirms. For example, base {a=1} with key b and value 2 sends {a=1, b=2}.
        Map<String, String> extension = old == null ? new HashMap<String, String>() : new HashMap<String, String>(old);
        extension.put(key, value);
        updateExtension(extension);
    }

    @Override
    public void updateExtension(final Map<String, String> extension) {
        // No callback exists here, so a call made while not logged in just returns.
        if (!RequestHelper.checkLogin(null, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(null, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                IMService.getInstance().getConversationRpc().updateExtension(cid, extension, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    // On success the cache receives the same full map that was sent to the server.
                    cache().updateExtension(cid, extension);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public Map<String, String> localExtras() {
        return mLocalExtras;
    }

    @Override
    public String privateExtension(String key) {
        return mPrivateExtension == null ? null : mPrivateExtension.get(key);
    }

    @Override
    public void updateLocalExtras(final Map<String, String> extension) {
        final String cid = mConversationId;
        runLocal(new Runnable() {
            @Override
            public void run() {
                // Never sent to the server; only the cache changes.
                cache().updateLocalExtras(cid, extension);
            }
        });
    }

    @Override
    public boolean hasUnreadAtMeMessage() {
        return mHasUnreadAtMe;
    }

    @Override
    public void updateAtMeStatus(final boolean hasAtMe) {
        final String cid = mConversationId;
        runLocal(new Runnable() {
            @Override
            public void run() {
                cache().updateAtStatus(cid, hasAtMe);
            }
        });
    }

    @Override
    public void resetUnreadCount() {
        final String cid = mConversationId;
        runLocal(new Runnable() {
            @Override
            public void run() {
                // Writes 0 directly instead of subtracting the current count.
                cache().updateUnreadCount(cid, 0);
            }
        });
    }

    @Override
    public void addUnreadCount(final int count) {
        final String cid = mConversationId;
        runLocal(new Runnable() {
            @Override
            public void run() {
                // The count is added to the cached value when the task runs; this object's
                // mUnreadCount is not changed.
                cache().addUnreadCount(cid, count);
            }
        });
    }

    /**
     * Hides the conversation on the server, then in the cache; its messages stay.
     */
    @Override
    public void remove() {
        hide(false);
    }

    @Override
    public void removeAndClearMessage() {
        // Same path as remove, except the server is asked to clear as well and the local messages
        // are cleared afterwards.
        hide(true);
    }

    private void hide(final boolean clear) {
        if (!RequestHelper.checkLogin(null, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(null, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                if (clear) {
                    IMService.getInstance().getConversationRpc().hideAndClear(cid, listener);
                } else {
                    IMService.getInstance().getConversationRpc().hide(cid, listener);
                }
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                // The && order matters: the cache hides the conversation only after server
                // success, and local messages are cleared only when that hide returned true and
                // clearing was requested.
                if (rpcResult.success && cache().hideConversations(cid) && clear) {
                    IMService.getInstance().getMessageCache().clearMessages(cid);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public int unreadMessageCount() {
        return mUnreadCount;
    }

    @Override
    public int totalMembers() {
        return mTotalMembers;
    }

    /**
     * Looks in the message cache first and asks the server only for a message not stored here.
     */
    @Override
    public void getMessage(final long messageId, Callback<Message> callback) {
        if (!RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, MessageImpl>(callback, false, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<MessageImpl> listener) {
                MessageImpl message = IMService.getInstance().getMessageCache().getMessage(cid, messageId);
                if (message != null) {
                    listener.onSuccess(message);
                } else {
                    IMService.getInstance().getMessageRpc().getMessage(messageId, cid, listener);
                }
            }
        }.start();
    }

    @Override
    public Message latestMessage() {
        return mLatestMessage;
    }

    @Override
    public long getLastModify() {
        return mLastModify;
    }

    @Override
    public long getTop() {
        return mTop;
    }

    /**
     * The callback receives the sort value the server gives (0 when no longer on top).
     */
    @Override
    public void stayOnTop(final boolean top, Callback<Long> callback) {
        if (!RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Long>(callback, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Long> listener) {
                IMService.getInstance().getConversationRpc().setTop(cid, top, listener);
            }

            @Override
            public RpcTask<Void, Long>.RpcResult postProcess(RpcTask<Void, Long>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    // The sort value returned by the server, not the requested flag, becomes the
                    // cached top value.
                    cache().updateTop(cid, Utils.longValue(rpcResult.result));
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void sync() {
        if (!RequestHelper.checkLogin(null, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, ConversationImpl>(null, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<ConversationImpl> listener) {
                IMService.getInstance().getConversationRpc().fetchConversation(cid, listener);
            }

            @Override
            public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                // A success that carries no conversation leaves the cache unchanged; otherwise the
                // fetched object is passed to mergeConversation.
                if (rpcResult.success && rpcResult.result != null) {
                    cache().mergeConversation(rpcResult.result);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public String draftMessage() {
        return mDraft;
    }

    @Override
    public void updateDraftMessage(final String text) {
        final String cid = mConversationId;
        runLocal(new Runnable() {
            @Override
            public void run() {
                cache().updateDraft(cid, text);
            }
        });
    }

    @Override
    public void updateToVisible() {
        if (!RequestHelper.checkLogin(null, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(null, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                // The status RPC takes a list, so the single id is wrapped; this method only ever
                // sends NORMAL.
                IMService.getInstance().getConversationRpc().updateStatus(Collections.singletonList(cid),
                        ConversationStatus.NORMAL, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    cache().updateStatus(cid, ConversationStatus.NORMAL);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void quit(final Message message, Callback<Void> callback) {
        if (!RequestHelper.checkMessage(callback, message) || !RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(callback, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                IMService.getInstance().getConversationRpc().quit(cid, (MessageImpl) message, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    // After quitting, the conversation stays in the cache with status QUIT, rather
                    // than being hidden as remove does.
                    cache().updateStatus(cid, ConversationStatus.QUIT);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public boolean isValid() {
        // Decided by ConversationCache.isRemoved for this object, not by mStatus.
        return !ConversationCache.isRemoved(this);
    }

    @Override
    public ConversationStatus status() {
        return mStatus;
    }

    @Override
    public void listNextLocalMessages(Message message, int start, int range, Callback<List<Message>> callback) {
        // The overloads fill in defaults: timestamp 0 means no time cursor, includeSelf defaults
        // to false, and the last flag picks the direction (true here).
        listLocalMessages(message, start, range, 0, false, true, callback);
    }

    @Override
    public void listNextLocalMessages(Message message, int start, int range, long timestamp,
            Callback<List<Message>> callback) {
        listLocalMessages(message, start, range, timestamp, false, true, callback);
    }

    @Override
    public void listNextLocalMessages(Message message, int start, int range, boolean includeSelf,
            Callback<List<Message>> callback) {
        listLocalMessages(message, start, range, 0, includeSelf, true, callback);
    }

    @Override
    public void listPreviousLocalMessages(Message message, int start, int range, Callback<List<Message>> callback) {
        // Same defaults as the next variants, with the direction flag false.
        listLocalMessages(message, start, range, 0, false, false, callback);
    }

    @Override
    public void listPreviousLocalMessages(Message message, int start, int range, long timestamp,
            Callback<List<Message>> callback) {
        listLocalMessages(message, start, range, timestamp, false, false, callback);
    }

    @Override
    public void listPreviousLocalMessages(Message message, int start, int range, boolean includeSelf,
            Callback<List<Message>> callback) {
        listLocalMessages(message, start, range, 0, includeSelf, false, callback);
    }

    /**
     * Reads the local store only, oldest first. The listing starts at the message, or at the
     * timestamp when no message is given, and skips the {@code start} messages nearest to it.
     */
    private void listLocalMessages(final Message message, final int start, final int range, final long timestamp,
            final boolean includeSelf, final boolean forward, Callback<List<Message>> callback) {
        if (!RequestHelper.checkMessage(callback, message) || !RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, List<Message>>(callback, false, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<List<Message>> listener) {
                // When a message is given it is the cursor, and the timestamp is ignored.
                MessageImpl cursor = (MessageImpl) message;
                // Without a message, a blank message carrying only the timestamp marks the
                // position; with timestamp 0 the cursor stays null.
                if (cursor == null && timestamp > 0) {
                    cursor = MessageImpl.newInstance();
                    cursor.mCreatedAt = timestamp;
                }
                // A negative start counts as 0.
                int skip = start > 0 ? start : 0;
                List<MessageImpl> messages = IMService.getInstance().getMessageCache()
                        .queryMessages(cid, cursor, range + skip, forward, 0, includeSelf, 0);
                List<Message> result = new ArrayList<Message>();
                if (messages != null) {
                    // Forward drops the first skip entries, backward the last skip. With start 2
                    // and range 3, up to 5 are read: forward keeps indices 2 to 4, backward keeps
                    // 0 to 2. When fewer than skip come back, the loop bounds leave the result
                    // empty.
                    int end = forward ? messages.size() : messages.size() - skip;
                    for (int i = forward ? skip : 0; i < end; i++) {
                        result.add(messages.get(i));
                    }
                }
                // Always reports success, with an empty list when the store returned nothing.
                listener.onSuccess(result);
            }
        }.start();
    }

    @Override
    public void listNextMessages(Message message, int range, Callback<List<Message>> callback) {
        listMessages(message, range, true, callback);
    }

    @Override
    public void listPreviousMessages(Message message, int range, Callback<List<Message>> callback) {
        listMessages(message, range, false, callback);
    }

    /**
     * Serves the page from the local store when it is full; otherwise fetches it from the server
     * and stores it. When the server fails, the local part is delivered.
     */
    private void listMessages(final Message message, final int range, final boolean forward,
            Callback<List<Message>> callback) {
        if (!RequestHelper.checkMessage(callback, message) || !RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, List<Message>>(callback, true, context().getExecutor()) {
            // Set by execute only when the cache cannot fill the page, and read by postProcess; it
            // stays null on a cache hit.
            List<MessageImpl> local;

            @Override
            public void execute(Void param, final Callback<List<Message>> listener) {
                List<MessageImpl> messages = IMService.getInstance().getMessageCache()
                        .getMessages(cid, (MessageImpl) message, range, forward);
                // A full page from the cache is delivered without any server call.
                if (messages != null && messages.size() >= range) {
                    listener.onSuccess(new ArrayList<Message>(messages));
                    return;
                }
                local = messages == null ? new ArrayList<MessageImpl>() : messages;
                // The server is asked for the whole range from the same cursor, not just the
                // missing part.
                IMService.getInstance().getMessageRpc().listMessages2(cid, (MessageImpl) message, forward, range,
                        new Callback<List<MessageImpl>>() {
                            @Override
                            public void onSuccess(List<MessageImpl> data) {
                                // Server data is sorted into MessageImpl's natural order before
                                // delivery.
                                Collections.sort(data);
                                listener.onSuccess(new ArrayList<Message>(data));
                            }

                            @Override
                            public void onException(String code, String reason) {
                                listener.onException(code, reason);
                            }

                            @Override
                            public void onProgress(List<MessageImpl> data, int progress) {
                            }
                        });
            }

            @Override
            @SuppressWarnings("unchecked")
            public RpcTask<Void, List<Message>>.RpcResult postProcess(RpcTask<Void, List<Message>>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    // Only a server page is stored: on a cache hit local is null, so nothing is
                    // written back. The raw cast passes the delivered MessageImpl list to
                    // addMessages.
                    if (local != null && !rpcResult.result.isEmpty()) {
                        IMService.getInstance().getMessageCache().addMessages(cid, (List) rpcResult.result);
                    }
                } else if (local != null && !local.isEmpty()) {
                    // A server failure becomes a success carrying the partial local page; when
                    // there are no local messages, the error is passed on.
                    rpcResult.success = true;
                    rpcResult.result = new ArrayList<Message>(local);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void updateTag(final long tags) {
        if (!RequestHelper.checkLogin(null, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(null, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                IMService.getInstance().getConversationRpc().updateTag(cid, tags, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    cache().updateTag(cid, tags);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public long tag() {
        return mTag;
    }

    @Override
    public boolean isNotificationEnabled() {
        return mNotificationEnabled;
    }

    @Override
    public void updateNotification(final boolean on, Callback<Void> callback) {
        if (!RequestHelper.checkLogin(callback, context())) {
            return;
        }
        final String cid = mConversationId;
        new RpcTask<Void, Void>(callback, true, context().getExecutor()) {
            @Override
            public void execute(Void param, Callback<Void> listener) {
                IMService.getInstance().getConversationRpc().updateNotification(cid, on, listener);
            }

            @Override
            public RpcTask<Void, Void>.RpcResult postProcess(RpcTask<Void, Void>.RpcResult rpcResult) {
                if (rpcResult.success) {
                    cache().updateNotificationEnabled(cid, on);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Conversations on top come first (the later put on top, the earlier), then the most recently
     * modified.
     */
    @Override
    public int compareTo(Conversation another) {
        // Compared instead of subtracted, so large longs cannot overflow the sign. For example,
        // top 5 against 3 returns -1, so this conversation sorts first.
        if (mTop != another.getTop()) {
            return mTop > another.getTop() ? -1 : 1;
        }
        long lastModify = another.getLastModify();
        // With equal top values, for example both 0, the larger last-modify time sorts first;
        // equal times give 0.
        return mLastModify == lastModify ? 0 : (mLastModify > lastModify ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the conversation id only, so a copy that came through an Intent equals the
        // cached object; two null ids are equal.
        return o instanceof ConversationImpl
                && TextUtils.equals(mConversationId, ((ConversationImpl) o).mConversationId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids hash alike, and a null id hashes to 0.
        return mConversationId == null ? 0 : mConversationId.hashCode();
    }
}
