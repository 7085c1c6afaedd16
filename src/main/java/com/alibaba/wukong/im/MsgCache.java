/*
 * MsgCache sits in front of the message store reached through IMService and keeps, for each
 * conversation id, a bucket of soft references ordered by creation time. Write methods take the
 * bucket's write lock, change the store first, copy the change into cached instances only when the
 * store reports affected rows, and then post an added, removed, read or updated event, most
 * updates only for an active conversation. Reads mostly go straight to the store. getMessage and
 * getMessages serve from the bucket, and getMessages also fills it while paging backwards. Because
 * the garbage collector may clear cached messages, each entry keeps its mid and createdAt, so
 * lookups still work and loadRange can reload cleared entries.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * Each bucket's lock serializes work on one conversation. Store writes and bucket changes run
 * under the write lock, and plain store reads take the read lock so they never overlap a write for
 * the same cid. Different conversations use different buckets and never block each other.
 */
@Singleton
public class MsgCache {

    @Inject
    public MsgCache() {
    }

    /**
     * This map is static, so all instances share the buckets. clear() and clearMessages() affect
     * every user of this class.
     */
    private static final ConcurrentHashMap<String, CacheBucket> cacheMap = new ConcurrentHashMap<String, CacheBucket>();

    /**
     * Same as insertMessage with notify true, so an offline or hidden conversation is set back to
     * normal and an added event may be posted.
     */
    public boolean putMessage(String cid, MessageImpl message) {
        return insertMessage(cid, message, true);
    }

    /**
     * Returns true only when the store insert yields a positive row id. A message already in the
     * bucket, matched by mid and createdAt, is rejected before the store is touched. The notify
     * flag gates only the status change and the added event; a successful insert returns true
     * either way.
     */
    public boolean insertMessage(String cid, MessageImpl message, boolean notify) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceLogger.logError("[TAG] MsgCache insert", "[CACH] Param err, cid=" + cid);
        } else {
            TraceWrapper trace = null;
            // The bucket is fetched before the try block so the finally block can always reach its
            // lock.
            CacheBucket cache = getOrCreateCache(cid);
            try {
                trace = TraceLogger.createTrace("[TAG] MsgCache insert");
                trace.info("[CACH] insert msg " + message.mMid + " cid=" + cid);
                cache.lock.writeLock().lock();
                // Only the bucket is checked here. A message that is stored but not cached is left
                // to the store insert, and its row id then decides the result.
                int index = cache.indexOf(message);
                if (index == -1) {
                    long rowId = IMService.getInstance().getMessageDs().insert(cid, message);
                    if (rowId > 0) {
                        // An empty bucket is left empty; only getMessages fills it from the store,
                        // so the bucket never starts from a single message.
                        if (cache.size() > 0) {
                            // addSorted can still refuse the message, for example when it is older
                            // than the first entry or repeats its neighbour's mid; the result is
                            // only logged.
                            boolean isAdd = cache.addSorted(message);
                            trace.info("[CACH] add cache " + isAdd);
                        } else {
                            trace.info("[CACH] do not add cache ");
                        }
                        Conversation.ConversationStatus status = null;
                        if (message.mConversation != null) {
                            status = message.mConversation.status();
                        }
                        //if the conversation status is Offline or Hide, then update the status to Normal
                        if (notify && (status == Conversation.ConversationStatus.OFFLINE
                                || status == Conversation.ConversationStatus.HIDE)){
                            IMService.getInstance().getConversationCache().updateStatus(cid,
                                    Conversation.ConversationStatus.NORMAL);
                        }
                        // isConversationValid needs a non-null conversation that
                        // ConversationCache.isActive accepts. Otherwise no event is posted, but
                        // the stored message still counts as a success.
                        if (notify && isConversationValid(message.mConversation)) {
                            IMService.getInstance().getMessageEventPoster().postAdded(message);
                            ret = true;
                        } else {
                            trace.info("[CACH] conv status abnormal " + (status == null ? -1 : status.typeValue()));
                            ret = true;
                        }
                        return ret;
                    } else {
                        trace.error("[CACH] insert db err " + rowId);
                    }
                } else {
                    trace.error("[CACH] msg exist err");
                }
            } finally {
                cache.lock.writeLock().unlock();
                TraceLogger.endTrace(trace);
            }
        }
        return ret;
    }

    /**
     * The store delete comes first. The bucket entry is dropped and the message marked DELETED
     * only when a row was removed. The removed event is posted without checking whether the
     * conversation is active. The bucket match uses mid and createdAt, so an instance with a
     * different createdAt leaves its entry in place.
     */
    public boolean removeMessage(String cid, MessageImpl message) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceLogger.logError("[TAG] MsgCache del", "[CACH] Param err, cid=" + cid);
        } else {
            TraceWrapper trace = null;
            CacheBucket cache = getOrCreateCache(cid);
            try {
                trace = TraceLogger.createTrace("[TAG] MsgCache del");
                trace.info("[CACH] delete msg " + message.mMid + " cid=" + cid);
                cache.lock.writeLock().lock();
                int rows = IMService.getInstance().getMessageDs()
                        .deleteMessage(cid, message.mMid);
                if (rows != 0) {
                    cache.removeMessage(message);
                    message.mMessageStatus = Message.MessageStatus.DELETED;
                    IMService.getInstance().getMessageEventPoster().postRemoved(message);
                    ret = true;
                } else {
                    trace.error("[CACH] msg del err " + rows);
                }
            } finally {
                cache.lock.writeLock().unlock();
                TraceLogger.endTrace(trace);
            }
        }
        return ret;
    }

    /**
     * Returns the messages that were found, cached instances first and then store rows for the
     * rest, or null when none were found. The store delete always gets the full mids list, not
     * only the found ones.
     */
    public ArrayList<Message> removeMessages(String cid, List<Long> mids) {
        ArrayList<Message> ret = null;
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            TraceLogger.logError("[TAG] MsgCache rmMsgs", "[CACH] Param err, cid=" + cid);
        } else {
            TraceWrapper trace = null;
            CacheBucket cache = getOrCreateCache(cid);
            try {
                trace = TraceLogger.createTrace("[TAG] MsgCache rmMsgs");
                cache.lock.writeLock().lock();
                ret = new ArrayList<Message>();
                List<Long> cacheMids = new ArrayList<Long>();
                for (Long mid : mids) {
                    if (mid != null) {
                        // indexOfMid returns -1 for an uncached mid, and removeAt(-1) removes
                        // nothing and returns null. A ref whose message was collected is removed
                        // but also yields null. Example: mids [1, 2, 3] where 1 is cached and
                        // live, 2 is cached but cleared, and 3 is absent; ret starts as [msg1] and
                        // cacheMids becomes [2, 3].
                        int index = cache.indexOfMid(mid);
                        MessageImpl msg = cache.removeAt(index);
                        if (msg != null) {
                            msg.mMessageStatus = Message.MessageStatus.DELETED;
                            ret.add(msg);
                        } else {
                            cacheMids.add(mid);
                        }
                    }
                }
                if (!cacheMids.isEmpty()) {
                    ConversationImpl conv = IMService.getInstance()
                            .getConversationCache().getCachedConversation(cid);
                    List<MessageImpl> msgs = IMService.getInstance()
                            .getMessageDs()
                            .getMessagesByIds(conv, cacheMids);
                    if (msgs != null) {
                        trace.info("[CACH] not in cache, sz=" + msgs.size());
                        ret.addAll(msgs);
                    }
                }
                // null, not an empty list, tells the caller nothing matched. The store delete and
                // the event are skipped then.
                if (ret.isEmpty()) {
                    trace.error("[CACH] msgs not exist");
                    ret = null;
                } else {
                    int rows = IMService.getInstance().getMessageDs()
                            .deleteMessages(cid, mids);
                    // A failed store delete is only logged; the list is still returned and the
                    // removed event still posted.
                    if (rows <= 0) {
                        trace.error("[CACH] msgs del err " + rows);
                    }
                    trace.info("[CACH] remove msgs, sz=" + ret.size());
                    IMService.getInstance().getMessageEventPoster()
                            .postRemovedMessages(ret);
                }
            } finally {
                cache.lock.writeLock().unlock();
                TraceLogger.endTrace(trace);
            }
        }
        return ret;
    }

    /**
     * Returns whatever bulkInsert returns and posts no event. The bucket gets every passed
     * message, not just those the store accepted, and only when it already holds entries, the same
     * rule as insertMessage.
     */
    public ArrayList<MessageImpl> addMessages(String cid,
            Collection<MessageImpl> messages) {
        ArrayList<MessageImpl> ret = null;
        if (TextUtils.isEmpty(cid) || messages == null || messages.isEmpty()) {
            TraceLogger.logError("[TAG] MsgCache bulkInsert", "[CACH] Param err, cid=" + cid);
        } else {
            TraceWrapper trace = null;
            CacheBucket cache = getOrCreateCache(cid);
            try {
                trace = TraceLogger.createTrace("[TAG] MsgCache bulkInsert");
                trace.info("[CACH] bulkInsert cid=" + cid + " sz=" + messages.size());
                cache.lock.writeLock().lock();
                ret = IMService.getInstance().getMessageDs()
                        .bulkInsert(cid, messages);
                if (cache.size() > 0) {
                    for (MessageImpl m : messages) {
                        cache.addSorted(m);
                    }
                }
            } finally {
                cache.lock.writeLock().unlock();
                TraceLogger.endTrace(trace);
            }
        }
        return ret;
    }

    /**
     * Returns true when the store marked at least one row read. It also returns false, doing
     * nothing, for an empty cid or an empty or null mids list.
     */
    public boolean markAsRead(String cid, List<Long> mids) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                int rows = IMService.getInstance().getMessageDs()
                        .markRead(cid, mids);
                // Every live cached message named in mids is flagged read, even if its own row was
                // not among those the store updated.
                if (rows != 0) {
                    for (Long mid : mids) {
                        if (mid != null) {
                            MessageImpl object = cache.getByMid(mid);
                            if (object != null) {
                                object.mIsRead = true;
                            }
                        }
                    }
                    // The read event carries fresh store copies for all mids, cached or not. This
                    // call takes no lock of its own, so running it under the held write lock adds
                    // no lock ordering.
                    List<MessageImpl> msgs = getMessagesByIds(cid,
                            mids);
                    if (msgs != null) {
                        ArrayList<Message> messages = new ArrayList<Message>(
                                msgs);
                        IMService.getInstance().getMessageEventPoster()
                                .postReadMessages(messages);
                    }
                    ret = true;
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Unread counts only move down. Example: with a cached unreadCount of 5, an argument of 3
     * writes both counts. An argument of 7 leaves them unchanged but still posts an update and
     * returns true. A totalCount of 0 marks counts that were never set, so any value is accepted.
     * A message in neither the bucket nor the store returns false.
     */
    public boolean updateUnreadCount(String cid, MessageImpl message,
            int unreadCount, int totalCount) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                // The cached instance is preferred. If it is missing or collected, the row is
                // loaded from the store with the conversation from the conversation cache.
                MessageImpl object = cache.findCached(message);
                if (object == null) {
                    object = IMService.getInstance().getMessageDs().getMessage(
                            cid,
                            message.mMid,
                            IMService.getInstance().getConversationCache()
                                    .getCachedConversation(cid));
                }
                if (object != null) {
                    if (unreadCount < object.mUnreadCount
                            || object.mTotalCount == 0) {
                        ContentValues values = new ContentValues();
                        values.put("unreadCount",
                                unreadCount);
                        values.put("totalCount",
                                totalCount);
                        int rows = IMService.getInstance().getMessageDs()
                                .updateMessage(cid, message.mMid, values);
                        // The counts go into both the caller's message and the found instance,
                        // which may be two different objects.
                        if (rows != 0) {
                            message.mUnreadCount = unreadCount;
                            message.mTotalCount = totalCount;
                            object.mUnreadCount = unreadCount;
                            object.mTotalCount = totalCount;
                            ret = true;
                        } else {
                            // A store write that changes no row returns false at once, with no
                            // event.
                            return ret;
                        }
                    }
                }
                // The updated event carries the found instance, not the argument. It fires whether
                // or not the counts changed.
                if (object != null && isConversationValid(message.mConversation)) {
                    IMService.getInstance().getMessageEventPoster()
                            .postUpdated(object);
                }
                ret = object != null;
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Unlike updateUnreadCount, the counts are applied unconditionally once the store reports a changed
     * row.
     */
    public boolean updateUnreadCounts(String cid, MessageImpl message,
            int unreadCount, int totalCount) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                // The store call receives the message as passed in. The unreadCount and totalCount
                // arguments are copied into it only after the store reports a changed row.
                int rows = IMService.getInstance().getMessageDs()
                        .updateReadState(cid, message);
                if (rows != 0) {
                    message.mUnreadCount = unreadCount;
                    message.mTotalCount = totalCount;
                    MessageImpl object = cache.findCached(message);
                    if (object != null) {
                        object.mUnreadCount = message.mUnreadCount;
                        object.mTotalCount = message.mTotalCount;
                        // The cached copy also takes the message's current status, not only the
                        // counts.
                        object.mMessageStatus = message.mMessageStatus;
                    }
                    if (isConversationValid(message.mConversation)) {
                        IMService.getInstance().getMessageEventPoster()
                                .postUpdated(message);
                    }
                    ret = true;
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Rewrites the stored row keyed by oldTempId with newMessage's mid, times, content and SENT
     * status. It then moves the cached entry to match and applies the unread count rule. Returns
     * true once that row update succeeds, even if the later count update fails.
     */
    public boolean replaceMessage(String cid, long oldTempId,
            MessageImpl newMessage) {
        boolean ret = false;
        // A zero temp id cannot name a row, and null content is rejected because its toString is
        // written to the content column.
        if (TextUtils.isEmpty(cid) || oldTempId == 0 || newMessage == null
                || newMessage.mMessageContent == null) {
            TraceLogger.logError("[TAG] MsgCache updateSentRet", "[CACH] Param err, cid=" + cid);
        } else {
            TraceWrapper trace = null;
            CacheBucket cache = getOrCreateCache(cid);
            try {
                trace = TraceLogger.createTrace("[TAG] MsgCache updateSentRet");
                trace.info("[CACH] Update sent ret " + oldTempId + "->"
                        + newMessage.mMid + " cid=" + cid);
                cache.lock.writeLock().lock();
                int rows = 0;
                // Any exception while building the values or updating the store leaves rows at 0,
                // so the method logs and returns false.
                try {
                    ContentValues values = new ContentValues();
                    values.put("mid",
                            newMessage.mMid);
                    values.put("createdAt",
                            newMessage.mCreatedAt);
                    values.put("lastModify",
                            newMessage.mLastModify);
                    values.put("messageStatus",
                            Message.MessageStatus.SENT.typeValue());
                    values.put("content",
                            newMessage.mMessageContent.toString());
                    rows = IMService.getInstance().getMessageDs()
                            .updateMessage(cid, oldTempId, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rows != 0) {
                    // A linear mid search is used because the entry was placed by its old
                    // createdAt, which may differ from newMessage's, so the binary search could
                    // miss it.
                    int index = cache.indexOfMid(oldTempId);
                    CacheRef ref = cache.getRef(index);
                    MessageImpl exist = null;
                    if (ref != null) {
                        // The entry is removed and added again because CacheRef copies mid and
                        // createdAt when it is built. Updating the instance in place would leave
                        // the stale keys in the bucket and in its sort position.
                        exist = cache.removeAt(index);
                        if (exist != null) {
                            exist.mMid = newMessage.mMid;
                            exist.mCreatedAt = newMessage.mCreatedAt;
                            exist.mLastModify = newMessage.mLastModify;
                            exist.mMessageStatus = newMessage.mMessageStatus;
                            exist.mMessageContent = newMessage.mMessageContent;
                            boolean isCache = cache.addSorted(exist);
                            trace.info("[CACH] add cache " + isCache);
                        } else {
                            // The old ref was cleared by the collector, so newMessage itself is
                            // cached at its new position.
                            boolean isCache = cache.addSorted(newMessage);
                            trace.info("[CACH] add cache " + isCache);
                        }
                    }
                    // When no cached instance was found, the row is reloaded under its new mid;
                    // the result is used only for the count comparison below.
                    if (exist == null) {
                        exist = IMService.getInstance().getMessageDs()
                                .getMessage(cid, newMessage.mMid, newMessage.mConversation);
                    }
                    if (exist != null) {
                        // Same rule as updateUnreadCount: only lower unreadCount, or set counts that
                        // were never initialised (totalCount 0).
                        if (newMessage.mUnreadCount < exist.mUnreadCount
                                || exist.mTotalCount == 0) {
                            ContentValues values = new ContentValues();
                            values.put("unreadCount",
                                    newMessage.mUnreadCount);
                            values.put("totalCount",
                                    newMessage.mTotalCount);
                            if (IMService.getInstance()
                                    .getMessageDs().updateMessage(cid, newMessage.mMid, values) > 0) {
                                exist.mUnreadCount = newMessage.mUnreadCount;
                                exist.mTotalCount = newMessage.mTotalCount;
                            } else {
                                trace.error("[CACH] update unread err:" + rows);
                            }
                        }
                    }
                    // The updated event carries newMessage, not the cached or reloaded instance.
                    if (isConversationValid(newMessage.mConversation)) {
                        IMService.getInstance().getMessageEventPoster().postUpdated(newMessage);
                    }
                    ret = true;
                } else {
                    trace.error("[CACH] update send ret err:" + rows);
                }
            } finally {
                cache.lock.writeLock().unlock();
                TraceLogger.endTrace(trace);
            }
        }
        return ret;
    }

    /**
     * Writes the memberTag column. When privateTag already equals the argument's tag, it returns
     * true without a write or event. The comparison uses the passed message, not the cached or
     * stored value.
     */
    public boolean updatePrivateTag(String cid, MessageImpl message,
            long privateTag) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                if (privateTag != message.mPrivateTag) {
                    ContentValues values = new ContentValues();
                    values.put("memberTag",
                            privateTag);
                    int rows = IMService.getInstance().getMessageDs()
                            .updateMessage(cid, message.mMid, values);
                    if (rows != 0) {
                        message.mPrivateTag = privateTag;
                        MessageImpl object = cache.findCached(message);
                        if (object != null) {
                            object.mPrivateTag = privateTag;
                        }
                        if (isConversationValid(message.mConversation)) {
                            IMService.getInstance().getMessageEventPoster()
                                    .postUpdated(message);
                        }
                        ret = true;
                    }
                } else {
                    ret = true;
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Two null maps, or maps that are equal, count as unchanged and return true with no write.
     * Example: an empty map against a null mPrivateExtension is a change, so the empty map is
     * written as JSON.
     */
    public boolean updateMemberExtension(String cid, MessageImpl message,
            Map<String, String> privateExtension) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                if ((privateExtension == null && message.mPrivateExtension == null)
                        || (privateExtension != null && privateExtension
                                .equals(message.mPrivateExtension))) {
                    ret = true;
                } else {
                    ContentValues values = new ContentValues();
                    values.put("memberExtension",
                            Utils.toJson(privateExtension));
                    int rows = IMService.getInstance().getMessageDs()
                            .updateMessage(cid, message.mMid, values);
                    if (rows != 0) {
                        message.mPrivateExtension = privateExtension;
                        MessageImpl object = cache.findCached(message);
                        if (object != null) {
                            object.mPrivateExtension = privateExtension;
                        }
                        if (isConversationValid(message.mConversation)) {
                            IMService.getInstance().getMessageEventPoster()
                                    .postUpdated(message);
                        }
                        ret = true;
                    }
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Unlike the private tag and member extension updates, this always writes, even when the map
     * is unchanged, and posts an event for an active conversation.
     */
    public boolean updateExtension(String cid, MessageImpl message,
            Map<String, String> extension) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                ContentValues values = new ContentValues();
                values.put("extension",
                        Utils.toJson(extension));
                int rows = IMService.getInstance().getMessageDs()
                        .updateMessage(cid, message.mMid, values);
                if (rows != 0) {
                    message.mExtension = extension;
                    MessageImpl object = cache.findCached(message);
                    if (object != null) {
                        object.mExtension = extension;
                    }
                    if (isConversationValid(message.mConversation)) {
                        IMService.getInstance().getMessageEventPoster()
                                .postUpdated(message);
                    }
                    ret = true;
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * The ext column holds one JSON object with the keys atIds, tplId, flag and local_extras. It
     * is rebuilt from the message's current values plus the new extras, so this write keeps the
     * other three fields. A JSON error is caught and returns false.
     */
    public boolean updateLocalExtras(String cid, MessageImpl message,
            Map<String, String> localExtras) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();

                ContentValues values = new ContentValues();
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("atIds", Utils.toJson(message.atOpenIds()));
                    jsonObject.put("tplId", message.mTemplateId);
                    jsonObject.put("flag", message.mFlag);
                    jsonObject.put("local_extras", Utils.toJson(localExtras));
                    values.put("ext", jsonObject.toString());
                    int rows = IMService.getInstance().getMessageDs().updateMessage(cid, message.mMid, values);
                    if (rows != 0) {
                        message.mLocalExtras = localExtras;
                        MessageImpl object = cache.findCached(message);
                        if (object != null) {
                            object.mLocalExtras = localExtras;
                        }
                        if (isConversationValid(message.mConversation)) {
                            IMService.getInstance().getMessageEventPoster().postUpdated(message);
                        }
                        ret = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Rewrites the same ext object as updateLocalExtras, with the new flag and the message's other
     * current fields. It returns true with no write when the flag is unchanged. After a write it
     * calls the conversation cache's updateFlag and posts no message event.
     */
    public boolean updateFlag(String cid, MessageImpl message, int flag) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || message == null) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                if (flag != message.mFlag) {
                    ContentValues values = new ContentValues();
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("atIds", Utils.toJson(message.mAtOpenIds));
                        jsonObject.put("tplId", message.mTemplateId);
                        jsonObject.put("local_extras", Utils.toJson(message.mLocalExtras));
                        jsonObject.put("flag", flag);
                        values.put("ext", jsonObject.toString());
                        int rows = IMService.getInstance().getMessageDs().updateMessage(cid, message.mMid, values);
                        if (rows != 0) {
                            message.mFlag = flag;
                            MessageImpl object = cache.findCached(message);
                            if (object != null) {
                                object.mFlag = flag;
                            }
                            IMService
                                    .getInstance()
                                    .getConversationCache()
                                    .updateFlag(cid, 1);
                            ret = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ret = true;
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Always answered by the store; the bucket is not read or filled. The read lock only keeps the
     * query from overlapping a write to this conversation.
     */
    public List<MessageImpl> queryMessages(String cid, MessageImpl cursor,
            int count, boolean isForward, int contentType, boolean contain, long senderId) {
        List<MessageImpl> messages = null;
        if (TextUtils.isEmpty(cid) || count < 1) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            ConversationImpl conv = IMService.getInstance().getConversationCache().getCachedConversation(cid);
            try {
                cache.lock.readLock().lock();
                messages = IMService
                        .getInstance()
                        .getMessageDs()
                        .queryMessages(conv,
                                cursor, count, isForward, contentType, contain, senderId);
            } finally {
                cache.lock.readLock().unlock();
            }
        }
        return messages;
    }

    /**
     * Backward pages are served from the bucket when the cursor sits in it, and the bucket grows
     * from the store at its older end. Forward pages and cursors outside the bucket go to the
     * store only. Returns null for an empty cid or a count below 1.
     */
    public List<MessageImpl> getMessages(String cid, MessageImpl cursor,
            int count, boolean isForward) {
        List<MessageImpl> messages = null;
        if (TextUtils.isEmpty(cid) || count < 1) {
            TraceLogger.logError("[TAG] MsgCache getMsgs", "[CACH] Param err cid=" + cid);
        } else {
            TraceWrapper trace = null;
            ConversationImpl conv = IMService.getInstance()
                    .getConversationCache().getCachedConversation(cid);
            CacheBucket cache = getOrCreateCache(cid);
            try {
                trace = TraceLogger.createTrace("[TAG] MsgCache getMsgs");
                // A write lock is taken although this is a read, because the index 0 and partial
                // branches insert into the bucket.
                cache.lock.writeLock().lock();
                // A null cursor, or one missing from the bucket, gives -1.
                int index = cache.indexOf(cursor);
                int size = cache.size();
                if (isForward) {
                    messages = IMService.getInstance()
                            .getMessageDs()
                            .queryMessages(conv, cursor, count, true, -1, false, 0);
                    trace.info("[CACH] Get msgs from db sz="
                            + (messages == null ? 0 : messages.size()));
                } else if (cursor != null && index == -1) {
                    messages = IMService.getInstance()
                            .getMessageDs()
                            .queryMessages(conv, cursor, count, false, -1, false, 0);
                    trace.info("[CACH] Get msgs from db sz="
                            + (messages == null ? 0 : messages.size()));
                } else {
                    int limit = count;
                    // A null cursor means starting from the newest end, so index becomes the
                    // bucket size.
                    if (cursor == null) {
                        index = size;
                    }
                    // Index 0 means the cursor is the oldest cached entry, or the bucket is empty
                    // and the cursor null. Store results are then put in front of the bucket.
                    // Example: an empty bucket with a null cursor and count 20 loads 20 messages
                    // from the store, and the bucket then holds them.
                    if (index == 0) {
                        messages = IMService
                                .getInstance()
                                .getMessageDs()
                                .queryMessages(conv, cursor, count, false, -1, false, 0);
                        addToCache(cache, messages, true, false);
                        trace.info("[CACH] Get msgs from db sz="
                                + (messages == null ? 0 : messages.size()));
                    } else if (index >= limit) {
                        trace.info("[CACH] Get msgs from cache sz=" + limit);
                        messages = loadRange(conv, cache, index - limit, index);
                    } else {
                        messages = new ArrayList<MessageImpl>(limit);
                        messages.addAll(loadRange(conv, cache, 0, index));
                        int leftCount = limit - index;
                        MessageImpl newCursor = cache.getMessageAt(0);
                        List<MessageImpl> dbMessages = IMService.getInstance()
                                .getMessageDs()
                                .queryMessages(conv, newCursor, leftCount, false, -1, false, 0);
                        addToCache(cache, dbMessages, true, false);
                        messages.addAll(0, dbMessages);
                        trace.info("[CACH] Get msgs from cache " + index
                                + " & db " + leftCount);
                    }
                }
            } finally {
                cache.lock.writeLock().unlock();
                TraceLogger.endTrace(trace);
            }
        }
        return messages;
    }

    // Collects cached messages in [start, end), reloading the ones the GC has cleared from the db
    private List<MessageImpl> loadRange(ConversationImpl conv,
            CacheBucket cache, int start, int end) {
        // sz is how many messages the range should return when every entry can be read or
        // reloaded.
        int sz = end - start;
        List<MessageImpl> ret = new ArrayList<MessageImpl>(sz);
        List<Long> ids = new ArrayList<Long>(sz);
        // indexMap remembers each cleared entry's position, so a reloaded message can be written
        // back into that same slot.
        Map<Long, Integer> indexMap = new HashMap<Long, Integer>(sz);
        for (int i = start; i < end; i++) {
            CacheRef ref = cache.getRef(i);
            MessageImpl msgImpl = ref.get();
            if (msgImpl == null) {
                indexMap.put(ref.mMid, i);
                ids.add(ref.mMid);
            } else {
                ret.add(msgImpl);
            }
        }
        // The store is queried only when at least one entry in the range was cleared.
        if (ret.size() != sz) {
            List<MessageImpl> dbList = IMService.getInstance()
                    .getMessageDs().getMessagesByIds(conv, ids);
            if (dbList != null) {
                for (MessageImpl item : dbList) {
                    // Utils.sortAdd merges each reloaded message into the live ones already
                    // collected.
                    Utils.sortAdd(ret, item);
                    Integer index = indexMap.get(item.mMid);
                    if (index != null) {
                        // A fresh CacheRef replaces the cleared one, so the next read of this slot
                        // hits the cache. A mid the store does not return keeps its cleared ref
                        // and is missing from the result.
                        cache.replaceAt(index.intValue(), item);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * With first true the list goes in front of the existing entries, otherwise it is appended.
     * clearAll empties the bucket first, and a null bucket or list does nothing. The list is not
     * sorted here, so callers must pass it in bucket order.
     */
    private void addToCache(CacheBucket cache, List<MessageImpl> addList,
            boolean first, boolean clearAll) {
        if (cache != null && addList != null) {
            if (clearAll) {
                cache.clear();
            }
            if (first) {
                cache.insertAll(0, addList);
            } else {
                cache.appendAll(addList);
            }
        }
    }

    /**
     * Always read from the store, never the bucket; it returns null for an empty cid or when the
     * store has no message.
     */
    public MessageImpl getLatestMessage(String cid) {
        MessageImpl ret = null;
        if (TextUtils.isEmpty(cid)) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            ConversationImpl conv = IMService.getInstance().getConversationCache().getCachedConversation(cid);
            try {
                cache.lock.readLock().lock();
                ret = IMService.getInstance().getMessageDs()
                        .queryLatest(cid, conv);
                if (ret != null) {
                    TraceLogger.logInfo("[TAG] MsgCache lastMsg",
                            "[CACH] getLastMsg, cid=" + cid + " mid=" + ret.mMid);
                }
            } finally {
                cache.lock.readLock().unlock();
            }
        }
        return ret;
    }

    /**
     * The bucket is tried first. A missing or collected entry falls back to the store. A zero mid
     * returns null.
     */
    public MessageImpl getMessage(String cid, long mid) {
        MessageImpl ret = null;
        if (TextUtils.isEmpty(cid) || mid == 0) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.readLock().lock();
                ret = cache.getByMid(mid);
                if (ret == null) {
                    ConversationImpl conv = IMService.getInstance().getConversationCache().getCachedConversation(cid);
                    ret = IMService.getInstance().getMessageDs()
                            .getMessage(cid, mid, conv);
                }
            } finally {
                cache.lock.readLock().unlock();
            }
        }
        return ret;
    }

    /**
     * Looked up in the store only; the bucket has no index by local id.
     */
    public MessageImpl getMessageByLocalId(String cid, long senderOpenId, String localId) {
        MessageImpl ret = null;
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(localId)) {
            // do nothing
        } else {
            CacheBucket cache = getOrCreateCache(cid);
            ConversationImpl conv = IMService.getInstance().getConversationCache().getCachedConversation(cid);
            try {
                cache.lock.readLock().lock();
                ret = IMService.getInstance().getMessageDs().getMessageByLocalId(cid, senderOpenId, localId, conv);
            } finally {
                cache.lock.readLock().unlock();
            }
        }
        return ret;
    }

    /**
     * A pure store count taken without the bucket lock; it returns 0 when any argument is missing.
     */
    public int getOffset(String cid, Message begin, Message end,
            Message.CreatorType creatorType) {
        int ret = 0;
        if (TextUtils.isEmpty(cid) || begin == null || end == null) {
            // do nothing
        } else {
            ret = IMService.getInstance()
                    .getMessageDs().countBetween(cid, begin, end, creatorType);
        }
        return ret;
    }

    /**
     * Delegated to the store without the bucket lock; it returns null for an empty cid or null
     * origin.
     */
    public Message getOffsetMessage(String cid, Message origin, int offset,
            final Message.CreatorType creatorType, boolean filter) {
        Message ret = null;
        if (TextUtils.isEmpty(cid) || origin == null) {
            // do nothing
        } else {
            ConversationImpl conv = IMService.getInstance().getConversationCache().getCachedConversation(cid);
            ret = IMService
                    .getInstance()
                    .getMessageDs()
                    .getMessageAt(cid, origin, offset, creatorType, filter, conv);
        }
        return ret;
    }

    /**
     * Loaded from the store only, without the bucket lock; it returns null for an empty cid or an
     * empty or null id list.
     */
    public List<MessageImpl> getMessagesByIds(String cid, List<Long> messageIds) {
        List<MessageImpl> ret = null;
        if (TextUtils.isEmpty(cid) || messageIds == null
                || messageIds.isEmpty()) {
            // do nothing
        } else {
            ret = IMService
                    .getInstance()
                    .getMessageDs()
                    .getMessagesByIds(IMService.getInstance()
                            .getConversationCache().getCachedConversation(cid),
                            messageIds);
        }
        return ret;
    }

    /**
     * If two threads race for a new cid, putIfAbsent keeps the first bucket, and the loser drops
     * its own so both lock the same bucket.
     */
    private CacheBucket getOrCreateCache(String cid) {
        CacheBucket cache = cacheMap.get(cid);
        if (cache == null) {
            cache = new CacheBucket();
            CacheBucket exist = cacheMap.putIfAbsent(cid, cache);
            if (exist != null) {
                cache = exist;
            }
        }
        return cache;
    }

    /**
     * Drops every bucket without taking their locks and leaves the store untouched. A thread
     * already holding a bucket keeps using it, but later calls get new empty buckets.
     */
    public void clear() {
        cacheMap.clear();
    }

    private boolean isConversationValid(Conversation conv) {
        return conv != null && ConversationCache.isActive(conv);
    }

    /**
     * The mapping is removed and the store cleared under the bucket's write lock, so the next call
     * for this cid gets a fresh empty bucket. If no bucket existed, one is created only to be
     * locked and removed.
     */
    public void clearMessages(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            CacheBucket cache = getOrCreateCache(cid);
            try {
                cache.lock.writeLock().lock();
                cacheMap.remove(cid);
                IMService.getInstance().getMessageDs()
                        .clearMessages(cid);
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
    }

    /**
     * A soft reference lets the collector reclaim the message under memory pressure. The mid and
     * createdAt are copied at construction, so sorting and lookups keep working after the message
     * is gone. The constructor needs a non-null message.
     */
    static class CacheRef extends SoftReference<MessageImpl> {
        protected long mMid;
        protected long mCreatedAt;

        public CacheRef(MessageImpl object) {
            super(object);
            mMid = object.mMid;
            mCreatedAt = object.mCreatedAt;
        }
    }

    /**
     * refs is ordered by ascending createdAt and is a plain ArrayList. MsgCache touches it only
     * while holding this bucket's lock: read lock for lookups, write lock for changes.
     */
    static class CacheBucket {
        protected final ReadWriteLock lock = new ReentrantReadWriteLock();
        protected List<CacheRef> refs = new ArrayList<CacheRef>(20);

        private CacheBucket() {
        }

        /**
         * Scans from the newest end. It returns null both when the mid is absent and when its
         * message was collected, and callers cannot tell these apart.
         */
        public MessageImpl getByMid(long mid) {
            MessageImpl ret = null;
            for (int i = refs.size() - 1; i >= 0; i--) {
                CacheRef ref = refs.get(i);
                if (ref.mMid == mid) {
                    ret = ref.get();
                    break;
                }
            }
            return ret;
        }

        public int indexOfMid(long mid) {
            for (int i = refs.size() - 1; i >= 0; i--) {
                CacheRef ref = refs.get(i);
                if (ref.mMid == mid) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns -1 for a null message or an empty bucket, and otherwise searches by createdAt
         * and matches by mid.
         */
        public int indexOf(MessageImpl msg) {
            return msg == null || refs.size() == 0 ? -1 : binarySearch(
                    msg.mMid, msg.mCreatedAt);
        }

        // entries are kept in ascending order of creation time
        private int binarySearch(long mid, long createdAt) {
            int l = 0, h = refs.size() - 1;
            while (l <= h) {
                int m = (l + h) / 2;
                // Navigates by createdAt and matches by mid, so a message must carry the same
                // mCreatedAt as its cached entry. Entries with equal createdAt may sit on either
                // side, so [l, h] is scanned for the mid. Example: with createdAt [10, 20, 30]
                // and a target of 25, the search ends with l 2 and h 1 and returns -1.
                if (mid == refs.get(m).mMid) {
                    return m;
                } else if (createdAt == refs.get(m).mCreatedAt) {
                    for (int i = l; i <= h; i++) {
                        if (refs.get(i).mMid == mid) {
                            return i;
                        }
                    }
                    return -1;
                } else if (createdAt > refs.get(m).mCreatedAt) {
                    l = m + 1;
                } else {
                    h = m - 1;
                }
            }
            return -1;
        }

        /**
         * Returns null when the message is not cached or its reference was cleared.
         */
        public MessageImpl findCached(MessageImpl msg) {
            int index = indexOf(msg);
            return index == -1 ? null : refs.get(index).get();
        }

        /**
         * A negative index gives null. An index at or past the size throws, as ArrayList does.
         */
        public MessageImpl getMessageAt(int index) {
            return index < 0 ? null : refs.get(index).get();
        }

        public CacheRef replaceAt(int index, MessageImpl msg) {
            return index < 0 ? null : refs.set(index, new CacheRef(msg));
        }

        public CacheRef getRef(int index) {
            return index < 0 ? null : refs.get(index);
        }

        /**
         * Removes nothing when no entry matches the message's mid and createdAt.
         */
        public void removeMessage(MessageImpl msg) {
            int index = indexOf(msg);
            if (index != -1) {
                refs.remove(index);
            }
        }

        /**
         * A negative index, such as a failed lookup, removes nothing and returns null. Otherwise
         * the ref is always removed, even if its message was already collected.
         */
        public MessageImpl removeAt(int index) {
            MessageImpl ret = null;
            if (index >= 0) {
                CacheRef ref = refs.remove(index);
                if (ref != null) {
                    ret = ref.get();
                }
            }
            return ret;
        }

        /**
         * Walks from the newest entry and inserts after the last entry whose createdAt is not
         * greater than the message's. Only that neighbour is checked for the same mid. Example:
         * with createdAt [10, 20, 30], a message at 25 goes in at index 2. A message at 5 is older
         * than every entry, so it is not added and false is returned.
         */
        public boolean addSorted(MessageImpl msg) {
            boolean isAdd = false;
            if (msg != null) {
                if (refs.isEmpty()) {
                    refs.add(new CacheRef(msg));
                    isAdd = true;
                } else {
                    int size = refs.size();
                    // The loop stops before index 0, so entry 0 is handled separately; an equal
                    // createdAt there still inserts at index 1.
                    for (int i = size - 1; i > 0; i--) {
                        CacheRef ref = refs.get(i);
                        if (msg.mCreatedAt >= ref.mCreatedAt) {
                            if (ref.mMid != msg.mMid) {
                                refs.add(i + 1, new CacheRef(msg));
                                isAdd = true;
                            }
                            return isAdd;
                        }
                    }
                    CacheRef ref = refs.get(0);
                    if (msg.mCreatedAt >= ref.mCreatedAt) {
                        if (ref.mMid != msg.mMid) {
                            refs.add(1, new CacheRef(msg));
                            isAdd = true;
                        }
                    }
                }
            }
            return isAdd;
        }

        /**
         * Wraps and appends without checking order or duplicates, so the caller decides where the
         * messages belong.
         */
        public void appendAll(List<MessageImpl> msgList) {
            if (msgList != null) {
                List<CacheRef> wrapList = new ArrayList<CacheRef>();
                for (MessageImpl msg : msgList) {
                    wrapList.add(new CacheRef(msg));
                }
                refs.addAll(wrapList);
            }
        }

        /**
         * Inserts the wrapped messages as one block at location, keeping their given order, with
         * no ordering or duplicate check.
         */
        public void insertAll(int location, List<MessageImpl> msgList) {
            if (msgList != null) {
                List<CacheRef> wrapList = new ArrayList<CacheRef>();
                for (MessageImpl msg : msgList) {
                    wrapList.add(new CacheRef(msg));
                }
                refs.addAll(location, wrapList);
            }
        }

        public int size() {
            return refs.size();
        }

        public void clear() {
            refs.clear();
        }
    }
}
