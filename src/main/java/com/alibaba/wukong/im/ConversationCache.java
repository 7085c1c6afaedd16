/*
 * Keeps an in-memory copy of the stored conversation rows, split into two maps by whether a
 * conversation is active, and writes every change to the conversation database before changing
 * memory. Public methods first call ensureLoaded, which fills both maps from the database once,
 * then take the write lock for changes or the read lock for queries. Each setter looks the row up
 * through findConversation, which falls back to the database on a miss, persists the new value,
 * updates the cached object in place and, mostly only for active conversations, posts an event
 * through the service's event poster. clear drops everything so the next call reloads.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.Conversation.ConversationStatus;
import com.alibaba.wukong.im.Message.MessageStatus;
import com.alibaba.wukong.im.Message.MessageType;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationCache {

    /**
     * Public static flag that this class only resets, in clear; nothing here sets it to true.
     */
    public static boolean initialized = false;
    /**
     * Conversations whose status is NORMAL or KICKOUT, keyed by conversation id; static, so shared
     * by every instance, unlike the lock and the loaded flag.
     */
    private static final Map<String, ConversationImpl> visibleConvs = new ConcurrentHashMap<String, ConversationImpl>();
    /**
     * Every other cached conversation, for example HIDE, OFFLINE or QUIT, keyed by id. The code
     * keeps each id in at most one of the two maps: any re-filing removes it from both before
     * cacheConversation puts it back.
     */
    private static final Map<String, ConversationImpl> hiddenConvs = new ConcurrentHashMap<String, ConversationImpl>();
    /**
     * True once ensureLoaded has filled the maps; reset by clear so the next access reloads.
     */
    private boolean cacheLoaded = false;
    /**
     * Guards compound changes across both maps and the database; the write lock is reentrant,
     * which lets updateLastMessageInternal call updateStatus while already holding it.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    @Inject
    public ConversationCache() {

    }

    /**
     * Loads all conversations once, checking the flag before and after taking the write lock so
     * threads that waited behind the loader don't load again. A null result from the database
     * leaves the flag false and returns false, so every public method fails and the next call
     * retries. Both maps are emptied before refilling, and each row is filed by status through
     * cacheConversation.
     */
    private boolean ensureLoaded() {
        if (!cacheLoaded) {
            try {
                lock.writeLock().lock();
                if (cacheLoaded) {
                    // another thread loaded it while this one waited
                    return true;
                }
                List<ConversationImpl> conversations = IMService.getInstance().getConversationDB().loadConversations();
                if (conversations == null) {
                    return false;
                }
                visibleConvs.clear();
                hiddenConvs.clear();
                for (ConversationImpl co : conversations) {
                    cacheConversation(co);
                }
                cacheLoaded = true;
            } finally {
                lock.writeLock().unlock();
            }
        }
        return true;
    }

    /**
     * Return true if the conversation is active.
     */

    public static boolean isActive(Conversation conversation) {
        if (conversation != null) {
            ConversationStatus status = conversation.status();
            return status ==  ConversationStatus.NORMAL || status == ConversationStatus.KICKOUT;
        }
        return false;
    }

    /**
     * Return true if the conversation is removed.
     */

    public static boolean isRemoved(Conversation conversation) {
        if (conversation != null) {
            ConversationStatus status = conversation.status();
            return status ==  ConversationStatus.QUIT || status == ConversationStatus.KICKOUT;
        }
        return true;
    }

    /**
     * @return 0: failed, 1: updated 2: inserted
     */

    public int mergeConversation(ConversationImpl co) {
        int result = 0;
        if (!ensureLoaded()) {
            return result;
        }
        if (co == null) {
            TraceLogger.logError("[TAG] ConvCache merge", "[CACH] Param conv null");
            return result;
        }
        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache merge");
            trace.info("[CACH] merge, cid=" + co.mConversationId);
            // The lookup can pull the row from the database, so a conversation stored but missing
            // from memory takes the update path.
            ConversationImpl exist = findConversation(co.mConversationId);
            if (exist == null) {
                long ret = IMService.getInstance().getConversationDB().insertConversation(co);
                // A result of zero or less means no row was written; memory is not touched and 0
                // is returned.
                if (ret <= 0) {
                    trace.error("[CACH] insert conv err " + ret);
                    return result;
                }
                exist = co;
                result = 2;
            } else {
                long ret = IMService.getInstance().getConversationDB().updateConversation(co);
                if (ret <= 0) {
                    trace.error("[CACH] update conv err " + ret);
                    return result;
                }
                // copy cache fields
                co.mDraft = exist.mDraft;
                co.mUnreadCount = exist.mUnreadCount;
                co.mHasUnreadAtMe = exist.mHasUnreadAtMe;
                co.mLocalExtras = exist.mLocalExtras;
                co.mLastModify = exist.mLastModify;
                exist.copyFrom(co);

                // Removed from both maps because the merged status may differ from the old one;
                // cacheConversation below files it in the right map.
                hiddenConvs.remove(co.mConversationId);
                visibleConvs.remove(co.mConversationId);
                result = 1;
            }
            // save lastMsg to DB
            IMService.getInstance().getConversationDB().updateLastMessage(co.mConversationId, co.mLatestMessage);

            cacheConversation(exist);

            if (isActive(exist) && result == 2) {
                IMService.getInstance().getConversationEventPoster().postConversationAdded(exist);
            }
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }

        return result;
    }

    /**
     * Need to check return value, if empty, all have been merged; if not empty, contains new Conversation.
     */

    public ArrayList<Conversation> addConversations(List<ConversationImpl> convs) {
        ArrayList<Conversation> added = null;
        if (!ensureLoaded()) {
            return added;
        }
        if (convs == null || convs.isEmpty()) {
            TraceLogger.logError("[TAG] ConvCache bkMerge", "[CACH] Param convs null");
            return added;
        }
        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache bkMerge");
            trace.info("[CACH] bulk merge, sz=" + convs.size());
            if (IMService.getInstance().getConversationDB().mergeConversations(convs) == 0) {
                trace.error("[CACH] bulk merge err");
                return added;
            }
            added = new ArrayList<Conversation>(convs.size());
            for (ConversationImpl co : convs) {
                ConversationImpl exist = visibleConvs.get(co.mConversationId);
                if (exist == null) {
                    exist = hiddenConvs.get(co.mConversationId);
                }

                if (exist != null) {
                    // copy cache fields
                    co.mDraft = exist.mDraft;
                    co.mUnreadCount = exist.mUnreadCount;
                    co.mHasUnreadAtMe = exist.mHasUnreadAtMe;
                    co.mLocalExtras = exist.mLocalExtras;
                    co.mLastModify = exist.mLastModify;
                    exist.copyFrom(co);

                    hiddenConvs.remove(co.mConversationId);
                    visibleConvs.remove(co.mConversationId);

                    cacheConversation(exist);
                } else {
                    cacheConversation(co);
                    if (isActive(co)) {
                        added.add(co);
                    }
                }
            }

            IMService.getInstance().getConversationEventPoster().postConversationsAdded(added);
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }

        return added;
    }

    /**
     * Merge into the memory cache only, and return all of the conversations that have been merged.
     */

    public ArrayList<ConversationImpl> bulkMergeGet(List<ConversationImpl> convs) {
        ArrayList<ConversationImpl> all = null;
        if (!ensureLoaded()) {
            return all;
        }
        if (convs == null || convs.isEmpty()) {
            TraceLogger.logError("[TAG] ConvCache bkMergeGet", "[CACH] Param convs null");
            return all;
        }
        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache bkMergeGet");
            trace.info("[CACH] bulk merge get, sz=" + convs.size());

            all = new ArrayList<ConversationImpl>(convs.size());

            for (ConversationImpl co : convs) {
                ConversationImpl exist = visibleConvs.get(co.mConversationId);
                if (exist == null) {
                    exist = hiddenConvs.get(co.mConversationId);
                }

                if (exist != null) {
                    // copy cache fields
                    co.mDraft = exist.mDraft;
                    co.mUnreadCount = exist.mUnreadCount;
                    co.mHasUnreadAtMe = exist.mHasUnreadAtMe;
                    co.mLocalExtras = exist.mLocalExtras;
                    co.mLastModify = exist.mLastModify;
                    exist.copyFrom(co);

                    hiddenConvs.remove(co.mConversationId);
                    visibleConvs.remove(co.mConversationId);

                    cacheConversation(exist);
                    all.add(exist);
                } else {
                    cacheConversation(co);
                    all.add(co);
                }
            }
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }

        return all;
    }

    /**
     * Writes straight to the database without loading the cache, taking the lock or changing
     * memory; a result of zero or less is only logged and handed back.
     */
    public int bulkSave(List<ConversationImpl> convs){
        int ret = IMService.getInstance().getConversationDB().mergeConversations(convs);
        if(ret <= 0){
            TraceLogger.logError("[TAG] ConvCache saveDB", "[CACH] bulk merge err " + ret);
        }
        return ret;
    }

    /**
     * @return true: successful
     */

    public boolean quitConversation(String cid) {
        if (TextUtils.isEmpty(cid) || !ensureLoaded()) {
            return false;
        }

        try {
            lock.writeLock().lock();

            int ret = IMService.getInstance().getConversationDB().deleteConversation(cid);
            if (ret == 0) {
                TraceLogger.logError("[TAG] ConvCache del", "[CACH] del conv err");
                return false;
            }

            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                conv.mStatus = ConversationStatus.QUIT;

                visibleConvs.remove(cid);
                hiddenConvs.remove(cid);

                IMService.getInstance().getConversationEventPoster().postConversationRemoved(conv);
            }
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * @param cids Can be just one conversation id
     */

    public boolean hideConversations(String... cids) {
        if (cids == null || cids.length == 0 || !ensureLoaded()) {
            return false;
        }

        TraceWrapper trace = null;

        try {
            lock.writeLock().lock();

            trace = TraceLogger.createTrace("[TAG] ConvCache hides");
            trace.info("[CACH] hide conv, size=" + cids.length);

            ArrayList<Conversation> list = new ArrayList<Conversation>();
            for (String cid : cids) {
                ConversationImpl conv = findConversation(cid);
                if (conv == null) {
                    trace.error("[CACH] Param conv null, cid=" + cid);
                    continue;
                }
                if (conv.mStatus == ConversationStatus.NORMAL) {
                    ContentValues values = new ContentValues();
                    values.put("status", ConversationStatus.HIDE.typeValue());
                    int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                    if (ret == 0) {
                        trace.error("[CACH] Update conv status err " + ret);
                        continue;
                    }

                    conv.mStatus = ConversationStatus.HIDE;

                    visibleConvs.remove(cid);
                    hiddenConvs.put(cid, conv);
                } else if (isRemoved(conv)) {
                    int ret = IMService.getInstance().getConversationDB().deleteConversation(cid);
                    if (ret == 0) {
                        trace.error("[CACH] delete conv err " + ret);
                        continue;
                    }

                    conv.mStatus = ConversationStatus.QUIT;

                    visibleConvs.remove(cid);
                    hiddenConvs.remove(cid);
                }
                list.add(conv);
            }

            // trigger events
            IMService.getInstance().getConversationEventPoster().postConversationsRemoved(list);
            return true;
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * @return true: successful
     */

    public boolean updateStatus(String cid, ConversationStatus status) {
        if (!ensureLoaded()) {
            return false;
        }
        if (TextUtils.isEmpty(cid) || status == null) {
            TraceLogger.logError("[TAG] ConvCache update status", "[CACH] Param cid or status null");
            return false;
        }

        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache update status");
            trace.info("[CACH] update status, cid=" + cid);
            ConversationImpl conv = findConversation(cid);
            if (conv == null) {
                trace.error("[CACH] Param conv null");
                return false;
            }
            // update status first
            ContentValues values = new ContentValues();
            values.put("status", status.typeValue());
            int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
            if (ret == 0) {
                trace.error("[CACH] Update conv status err " + ret);
                return false;
            }
            if (isActive(conv)) {// last status
                conv.mStatus = status;
                if (!isActive(conv)) {
                    visibleConvs.remove(cid);
                    hiddenConvs.put(cid, conv);
                    IMService.getInstance().getConversationEventPoster().postConversationRemoved(conv);
                } else if (status == ConversationStatus.KICKOUT) {
                    IMService.getInstance().getConversationEventPoster().postKickedOut(conv);
                }
            } else {// update to active
                conv.mStatus = status;
                if (isActive(conv)) {
                    hiddenConvs.remove(cid);
                    visibleConvs.put(cid, conv);
                    IMService.getInstance().getConversationEventPoster().postConversationAdded(conv);
                }
            }
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }

        return true;
    }

    /**
     * @param count >0
     */

    public boolean updateTotalMembers(String cid, int count) {
        if (TextUtils.isEmpty(cid) || count <= 0 || !ensureLoaded()) {
            return false;
        }

        try {
            lock.writeLock().lock();
            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (conv.mTotalMembers == count) {
                    return true;
                }
                // update db first
                ContentValues values = new ContentValues();
                values.put("memberCount", count);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret <= 0) {
                    return false;
                }

                conv.mTotalMembers = count;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postMemberCountChanged(conv);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Takes a map from conversation id to its new last message and applies each through
     * updateLastMessageInternal with per-conversation events off and silent handling on, so a
     * SILENT-type message does not move lastModify. Conversations that changed and are active
     * afterwards are reported in one batch event; ids that can't be found are skipped.
     */
    public void updateLastMessages(Map<String, MessageImpl> messages) {
        if (messages == null || messages.isEmpty() || !ensureLoaded()) {
            return;
        }

        try {
            lock.writeLock().lock();
            ArrayList<Conversation> updateCoList = new ArrayList<Conversation>();

            for (Map.Entry<String, MessageImpl> em : messages.entrySet()) {
                String cid = em.getKey();
                ConversationImpl conv = findConversation(cid);
                if (conv != null) {
                    // a conversation the message brings back is posted as added by updateStatus
                    boolean succ = updateLastMessageInternal(cid, em.getValue(), false, true);
                    if (succ) {
                        if (isActive(conv)) {
                            updateCoList.add(conv);
                        }
                    }
                }
            }

            if (!updateCoList.isEmpty()) {
                IMService.getInstance().getConversationEventPoster().postLastMessagesChanged(updateCoList);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     *
     * @param msg null AVAILABLE
     * @return true: successful
     */

    public boolean updateLatestMessage(String cid, MessageImpl msg) {
        return updateLastMessageWithSilent(cid, msg, true);
    }

    /**
     * Wraps updateLastMessageInternal in the write lock with its change event enabled; isSilent
     * false makes even a SILENT-type message move lastModify and unhide the conversation.
     */
    public boolean updateLastMessageWithSilent(String cid, MessageImpl msg, boolean isSilent) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();
            return updateLastMessageInternal(cid, msg, true, isSilent);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     *
     * @param msg null AVAILABLE
     * @return true: successful
     */

    private boolean updateLastMessageInternal(String cid, MessageImpl msg, boolean notify, boolean isSilent) {
        TraceWrapper trace = null;
        try {

            trace = TraceLogger.createTrace("[TAG] ConvCache update lastMsg");
            trace.info("[CACH] update last msg, cid=" + cid);

            ConversationImpl conv = findConversation(cid);
            if (conv == null) {
                trace.error("[CACH] Param conv null");
                return false;
            }
            long ret;
            if (msg == null) {
                // reset last message
                ret = IMService.getInstance().getConversationDB().deleteLastMessage(cid);
            } else {
                long now = msg.createdAt();
                Message last = conv.mLatestMessage;
                // A DELETED last message is replaced whatever the times, but this branch leaves
                // lastModify and the status as they are.
                if (last != null && last.status() == MessageStatus.DELETED) {
                    // save to DB
                    ret = IMService.getInstance().getConversationDB().updateLastMessage(cid, msg);
                } else {
                    if (last == null || now >= last.createdAt() || (now < last.createdAt() && last.equals(msg))) {
                        // save to DB
                        ret = IMService.getInstance().getConversationDB().updateLastMessage(cid, msg);
                        // lastModify moves to the message time unless it is a SILENT-type message
                        // in silent mode, and changes in memory only if its own database write
                        // succeeds. Example: a SILENT message with isSilent false still updates
                        // it.
                        if (ret > 0 && (msg.messageType() != MessageType.SILENT || !isSilent)) {
                            // update lastModify
                            ContentValues values = new ContentValues();
                            values.put("lastModify", now);
                            int rc = IMService.getInstance().getConversationDB().updateById(cid, values);
                            if (rc > 0) {
                                conv.mLastModify = now;
                            }

                            // A message that moves lastModify also brings an OFFLINE or HIDE
                            // conversation back to NORMAL; updateStatus re-enters the write lock
                            // already held here.
                            if (conv.mStatus == ConversationStatus.OFFLINE || conv.mStatus == ConversationStatus.HIDE) {
                                // updateStatus posts the conversation as added.
                                updateStatus(cid, ConversationStatus.NORMAL);
                            }
                        }
                    } else {
                        trace.error("[CACH] Not last msg:" + last.createdAt() + "->" + now);
                        return false;
                    }
                }
            }

            // A zero row count from whichever write ran above fails the call before the cached
            // last message changes.
            if (ret == 0) {
                trace.error("[CACH] update last msg err");
                return false;
            }

            conv.mLatestMessage = msg;

            if (notify && conv.mStatus == ConversationStatus.NORMAL) {
                IMService.getInstance().getConversationEventPoster().postLastMessageChanged(conv);
            }
        } finally {
            TraceLogger.endTrace(trace);
        }

        return true;
    }

    /**
     * @param title null AVAILABLE
     * @return true: successful
     */

    public boolean updateTitle(String cid, String title) {
        if (!ensureLoaded()) {
            return false;
        }

        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (TextUtils.equals(conv.mTitle, title)) {
                    return true;
                }
                // update db first
                ContentValues values = new ContentValues();
                values.put("title", title == null ? "" : title);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret == 0) {
                    return false;
                }

                conv.mTitle = title;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postTitleChanged(conv);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Files a conversation into the visible or hidden map by isActive without removing it from the
     * other one, so callers whose status may have changed remove it from both first. Null
     * conversations and empty ids are ignored.
     */
    private void cacheConversation(ConversationImpl conv) {
        if (conv == null || TextUtils.isEmpty(conv.mConversationId)) {
            return;
        }

        if (isActive(conv)) {
            visibleConvs.put(conv.mConversationId, conv);
        } else {
            hiddenConvs.put(conv.mConversationId, conv);
        }
    }

    /**
     * @param icon null AVAILABLE
     * @return true: successful
     */

    public boolean updateIcon(String cid, String icon) {
        if (!ensureLoaded()) {
            return false;
        }

        try {
            lock.writeLock().lock();
            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (TextUtils.equals(conv.mIcon, icon)) {
                    return true;
                }
                // update DB first
                ContentValues values = new ContentValues();
                values.put("icon", icon == null ? "" : icon);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret == 0) {
                    return false;
                }
                conv.mIcon = icon;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postIconChanged(conv);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * The flag is stored as 1 or 0; an unchanged value skips the write and returns true, and a
     * write reporting zero or fewer rows returns false.
     */
    public boolean updateNotificationEnabled(String cid, boolean enabled) {
        if (!ensureLoaded()) {
            return false;
        }

        try {
            lock.writeLock().lock();
            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (conv.mNotificationEnabled == enabled) {
                    return true;
                }
                // update DB first
                ContentValues values = new ContentValues();
                values.put("isNotification", enabled ? 1 : 0);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret <= 0) {
                    return false;
                }
                conv.mNotificationEnabled = enabled;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postNotificationChanged(conv);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * @param count >=0
     */

    public boolean updateUnreadCount(String cid, int count) {
        if (count < 0 || !ensureLoaded()) {
            return false;
        }
        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();

            trace = TraceLogger.createTrace("[TAG] Update unread");
            trace.info("[CACH] update unread, cid=" + cid + " count=" + count);
            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (conv.mUnreadCount == count) {
                    return true;
                }
                // update db first
                ContentValues values = new ContentValues();
                values.put("unreadCount", count);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret == 0) {
                    return false;
                }
                conv.mUnreadCount = count;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postUnreadCountChanged(conv);
                }

                return true;
            }
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }

        return false;
    }

    /**
     * Set to 0 only.
     */

    public boolean clearUnreadCounts(List<String> cids) {
        if (cids == null || cids.isEmpty() || !ensureLoaded()) {
            return false;
        }
        
        try {
            lock.writeLock().lock();
            
            ContentValues values = new ContentValues();
            values.put("unreadCount", 0);
            int ret = IMService.getInstance().getConversationDB().updateByIds(cids, values);
            if (ret == 0) {
                return true;
            }
            
            ArrayList<Conversation> convList = new ArrayList<Conversation>();
            
            for (String cid : cids) {
                ConversationImpl conv = findConversation(cid);
                if (conv != null) {
                    conv.mUnreadCount = 0;
                    convList.add(conv);
                }
            }
            
            IMService.getInstance().getConversationEventPoster().postUnreadCountsCleared(convList);
            
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @param diff >+/-0
     */

    public boolean addUnreadCount(String cid, int diff) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();
            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (diff == 0) {
                    return true;
                }
                int count = conv.mUnreadCount;
                int tmp = count + diff;
                count = tmp < 0 ? 0 : tmp;

                // update db first
                ContentValues values = new ContentValues();
                values.put("unreadCount", count);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret == 0) {
                    return false;
                }

                conv.mUnreadCount = count;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postUnreadCountChanged(conv);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * @param draft null AVAILABLE
     * @return true: successful
     */

    public boolean updateDraft(String cid, String draft) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (TextUtils.equals(conv.mDraft, draft)) {
                    return true;
                }
                // update DB first
                ContentValues values = new ContentValues();
                values.put("draftContent", draft == null ? "" : draft);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret == 0) {
                    return false;
                }
                conv.mDraft = draft;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postDraftChanged(conv);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     *
     * @param count The maximum number of conversations that will be returned
     * @return conversation list, or null if the cache could not be loaded
     */

    public List<Conversation> getConversations(int count) {
        if (!ensureLoaded()) {
            return null;
        }

        TraceWrapper trace = null;
        try {
            lock.readLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache getConvs");

            ArrayList<Conversation> array = new ArrayList<Conversation>(visibleConvs.values());
            Collections.sort(array);
            trace.info("[CACH] get convs sz=" + array.size());
            if (count < array.size()) {
                return array.subList(0, count);
            } else {
                return array;
            }
        } finally {
            lock.readLock().unlock();
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * Collects GROUP conversations from the visible map, then from the hidden one, without
     * sorting. The maps' iteration order is not defined, so when the total exceeds maxGroupCount
     * which entries survive the cut is not fixed, beyond visible ones coming first.
     */
    public List<Conversation> getGroupConversations(int maxGroupCount) {
        if(!ensureLoaded()){
            return null;
        }
        TraceWrapper trace = null;
        try {
            lock.readLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache getGpConvs");
            ArrayList<Conversation> groupArray = new ArrayList<Conversation>();
            Collection<ConversationImpl> list = visibleConvs.values();
            for(ConversationImpl conv : list){
                if(conv.mType == Conversation.ConversationType.GROUP){
                    groupArray.add(conv);
                }
            }

            list = hiddenConvs.values();
            for(ConversationImpl conv : list){
                if(conv.mType == Conversation.ConversationType.GROUP){
                    groupArray.add(conv);
                }
            }

            trace.info("[CACH] get gp convs sz=" + groupArray.size());
            if (maxGroupCount < groupArray.size()) {
                return groupArray.subList(0, maxGroupCount);
            } else {
                return groupArray;
            }
        } finally {
            lock.readLock().unlock();
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * Reads memory only: it neither triggers loading nor falls back to the database, so before the
     * cache is loaded or on a miss it returns null.
     */
    public ConversationImpl getConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }
        try {
            lock.readLock().lock();
            ConversationImpl conv = visibleConvs.get(cid);
            if (conv == null) {
                conv = hiddenConvs.get(cid);
            }
            return conv;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Loads the cache if needed and uses findConversation, so a miss is filled from the database
     * and cached even though only the read lock is held.
     */
    public ConversationImpl getCachedConversation(String cid) {
        if (!ensureLoaded()) {
            return null;
        }
        try {
            lock.readLock().lock();
            return findConversation(cid);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Empties both maps and resets both flags under the write lock, so the next public call
     * reloads everything from the database.
     */
    public void clear() {
        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceLogger.createTrace("[TAG] ConvCache clear");

            initialized = false;
            visibleConvs.clear();
            hiddenConvs.clear();
            cacheLoaded = false;
            trace.info("[CACH] clear convs");
        } finally {
            lock.writeLock().unlock();
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * Unlike most setters it has no unchanged-value check, so every call writes the 1 or 0 value
     * and, for active conversations, posts the event.
     */
    public boolean updateAtStatus(String cid, boolean atMe) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                // update DB first
                ContentValues values = new ContentValues();
                values.put("atStatus", atMe ? 1 : 0);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret <= 0) {
                    return false;
                }
                conv.mHasUnreadAtMe = atMe;

                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postAtStatusChanged(conv);
                }

                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * The tag event goes to active conversations and also to OFFLINE ones; an unchanged tag
     * returns true without a write.
     */
    public boolean updateTag(String cid, long tag) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if (conv.mTag == tag) {
                    return true;
                }
                // update db first
                ContentValues values = new ContentValues();
                values.put("tag", tag);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret <= 0) {
                    return false;
                }

                conv.mTag = tag;
                if (isActive(conv) || conv.status() == ConversationStatus.OFFLINE) {
                    IMService.getInstance().getConversationEventPoster().postTagChanged(conv);
                }

                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Equal maps, or both null, return true without a write. The map is stored as JSON in the ext
     * column while the cached field holds the caller's map itself. Events go to active and OFFLINE
     * conversations.
     */
    public boolean updateExtension(String cid, Map<String, String> extension) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(cid);
            if (conv != null) {
                if ((extension == null && conv.mExtension == null) ||
                        (extension != null && extension.equals(conv.mExtension))) {
                    return true;
                }
                // update db first
                ContentValues values = new ContentValues();
                String ext = Utils.toJson(extension);
                values.put("ext", ext);
                int ret = IMService.getInstance().getConversationDB().updateById(cid, values);
                if (ret <= 0) {
                    return false;
                }

                conv.mExtension = extension;
                if (isActive(conv) || conv.status() == ConversationStatus.OFFLINE) {
                    IMService.getInstance().getConversationEventPoster().postExtensionChanged(conv);
                }

                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Looks in the visible map, then the hidden one, then queries the database and caches what it
     * finds, filed by status. A null or empty id returns null without logging. Callers hold the
     * lock while calling it.
     */
    private ConversationImpl findConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }

        ConversationImpl conv = visibleConvs.get(cid);
        if (conv == null) {
            conv = hiddenConvs.get(cid);
        }
        if (conv == null) {
            // Reaching here means the conversation is in neither map; the query decides whether it
            // exists in the database at all.
            Log.v("ConversationCache", "memory cache & db is out of sync");
            conv = IMService.getInstance().getConversationDB().queryConversation(cid);
            if (conv != null) {
                cacheConversation(conv);
            } else {
                TraceLogger.logError("[TAG] ConvCache chkGetConv", "[CACH] get conv local nil");
            }
        }
        return conv;
    }

    /**
     * @return true: successful
     */

    public boolean updateLocalExtras(String conversationId, Map<String, String> extras) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(conversationId);
            if (conv != null) {
                // update DB first
                ContentValues values = new ContentValues();
                String json = Utils.toJson(extras);
                values.put("desc", json);
                int ret = IMService.getInstance().getConversationDB().updateById(conversationId, values);
                if (ret <= 0) {
                    return false;
                }
                conv.mLocalExtras = extras;
                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postLocalExtrasChanged(conv);
                }

                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Sums unread counts over the visible map only, so hidden conversations never add to the
     * total. With containNotificationOff false, conversations with notifications disabled are
     * skipped. Returns 0 when loading fails.
     */
    public int getUnreadCount(boolean containNotificationOff) {
        if (!ensureLoaded()) {
            return 0;
        }
        try {
            lock.readLock().lock();
            int count = 0;
            Collection<ConversationImpl> localCos = visibleConvs.values();
            if (containNotificationOff) {
                for (ConversationImpl co : localCos) {
                    count += co.mUnreadCount;
                }
            } else {
                for (ConversationImpl co : localCos) {
                    if (co.isNotificationEnabled()) {
                        count += co.mUnreadCount;
                    }
                }
            }
            return count;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Writes top together with the current wall-clock time as lastModify, so changing the pin
     * value also moves the conversation's modify time. An unchanged value returns true without a
     * write.
     */
    public boolean updateTop(String conversationId, long top) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ConversationImpl conv = findConversation(conversationId);
            if (conv != null) {
                if (conv.mTop == top) {
                    return true;
                }
                long now = System.currentTimeMillis();
                // update db first
                ContentValues values = new ContentValues();
                values.put("top", top);
                values.put("lastModify", now);
                int ret = IMService.getInstance().getConversationDB().updateById(conversationId, values);
                if (ret == 0) {
                    return false;
                }

                conv.mTop = top;
                conv.mLastModify = now;
                if (isActive(conv)) {
                    IMService.getInstance().getConversationEventPoster().postTopChanged(conv);
                }

                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Save conversations to db directly without any checks.
     */
    
    public void saveConversations(List<ConversationImpl> convList) {
        if (convList == null || convList.isEmpty()) {
            return;
        }
        
        IMService.getInstance().getConversationDB().saveConversations(convList);
    }

    /**
     * Zeroes the unread count of every stored row in one update and returns true at once if no row
     * changed. Visible conversations with a non-zero count are zeroed and reported in one cleared
     * event; hidden ones are zeroed too but without any event.
     */
    public boolean clearAllUnread() {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            lock.writeLock().lock();

            ContentValues values = new ContentValues();
            values.put("unreadCount", 0);
            int ret = IMService.getInstance().getConversationDB().updateAll(values);
            if (ret == 0) {
                return true;
            }
            ArrayList<Conversation> convList = new ArrayList<Conversation>();
            Collection<ConversationImpl> convsValues = visibleConvs.values();
            for (ConversationImpl conv : convsValues) {
                if (conv != null) {
                    if (conv.mUnreadCount != 0) {
                        conv.mUnreadCount = 0;
                        convList.add(conv);
                    }
                }
            }
            
            IMService.getInstance().getConversationEventPoster().postUnreadCountsCleared(convList);
            
            Collection<ConversationImpl> hideConvs = hiddenConvs.values();
            for (ConversationImpl conv : hideConvs) {
                if (conv != null) {
                    if (conv.mUnreadCount != 0) {
                        conv.mUnreadCount = 0;
                    }
                }
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

	/**
	 * Changes only the cached flag: nothing is written to the database and no event is posted. An
	 * unknown id returns false.
	 */
	public boolean updateFlag(String conversationId, int flag) {
		if (!ensureLoaded()) {
			return false;
		}
		try {
			lock.writeLock().lock();
			ConversationImpl conv = findConversation(conversationId);
			if (conv != null) {
				conv.mFlag = flag;
				return true;
			}
		} finally {
			lock.writeLock().unlock();
		}
		return false;
	}

}
