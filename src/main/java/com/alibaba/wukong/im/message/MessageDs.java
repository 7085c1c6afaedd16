/*
 * Stores chat messages in SQLite, one table per conversation, named from the conversation id by
 * MessageTable.getTableName. Writes and reads first check that storage is not full (writes only)
 * and that auth is valid; on failure they return 0, null or an empty list instead of touching the
 * database. Reads build WHERE clauses with ? placeholders, run them through DBManager, and turn
 * each row into a MessageImpl with fromCursor. fillEntry and fillValues write the same columns
 * that fromCursor reads back by fixed position, so the three must change together. mIMContext must
 * be injected before any instance method is called.
 */
package com.alibaba.wukong.im.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.InternalContent;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.Message.CreatorType;
import com.alibaba.wukong.im.Message.MessageStatus;
import com.alibaba.wukong.im.Message.MessageType;
import com.alibaba.wukong.im.Message.ReadStatus;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageEntry;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The injection binding is flagged singleton too, so the graph shares one instance.
 */
@Singleton
public class MessageDs {

    /**
     * Set by the generated adapter after construction. Every public instance method reads it in
     * its guard, so a hand-built instance without injection fails on the first call.
     */
    @Inject
    protected ImContext mIMContext;

    // =========================================================================
    // write API
    // =========================================================================

    public long insert(String cid, MessageImpl message) {
        // A return of 0 means the row was not written, whether because a guard failed or the
        // insert itself added nothing. This matches the rowId > 0 test in bulkInsert.
        if (mIMContext.checkStorageFull() || message == null
                || TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return 0;
        }

        long ret = 0;
        SQLiteStatement stmt = null;
        String dbName = mIMContext.getDbName();
        try {
            // Compiled with CONFLICT_IGNORE, so a row that breaks a uniqueness constraint is
            // skipped and the stored row is left unchanged instead of replaced.
            stmt = DBManager.getInstance().compileStatement(dbName, MessageEntry.class,
                    DatabaseUtils.getInsertWithOnConflict(MessageEntry.class,
                            MessageTable.getTableName(cid), SQLiteDatabase.CONFLICT_IGNORE));

            MessageEntry entry = new MessageEntry();
            fillEntry(cid, message, entry);
            entry.bindArgs(stmt);
            ret = stmt.executeInsert();
            stmt.clearBindings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return ret;
    }

    public int clearMessages(String cid) {
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return 0;
        }
        // A null selection deletes every row of the conversation's table, but the table itself
        // remains. Returns the number of rows removed.
        return DBManager.getInstance().delete(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid), null, null);
    }

    public int deleteMessage(String cid, long mid) {
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return 0;
        }
        return DBManager.getInstance().delete(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid), "mid=?",
                new String[]{Long.toString(mid)});
    }

    public int deleteMessages(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty() || !mIMContext.isAuthValid()) {
            return 0;
        }

        StringBuilder where = new StringBuilder();
        // buildInClause needs a non-empty list; the guard above guarantees one.
        String[] whereArgs = buildInClause(mids, where);
        return DBManager.getInstance().delete(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid),
                where.toString(), whereArgs);
    }

    /**
     * Returns null when a guard fails, but an empty list when the guards pass and nothing was
     * inserted. Callers must handle both results.
     */
    public ArrayList<MessageImpl> bulkInsert(String cid, Collection<MessageImpl> messages) {
        if (mIMContext.checkStorageFull() || messages == null
                || TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return null;
        }

        SQLiteStatement stmt = null;
        String dbName = mIMContext.getDbName();
        String tableName = MessageTable.getTableName(cid);
        ArrayList<MessageImpl> ret = new ArrayList<>();
        try {
            // All rows go in one transaction. setTransactionSuccessful is reached only if the loop
            // finishes without throwing, while endTransaction runs in every case through the
            // finally block.
            DBManager.getInstance().beginTransaction(dbName);
            stmt = DBManager.getInstance().compileStatement(dbName, MessageEntry.class,
                    DatabaseUtils.getInsertWithOnConflict(MessageEntry.class,
                            tableName, SQLiteDatabase.CONFLICT_IGNORE));

            // One statement and one entry are reused for the whole batch to avoid building them
            // per message.
            MessageEntry entry = new MessageEntry();
            for (MessageImpl message : messages) {
                if (message != null) {
                    fillEntry(cid, message, entry);
                    entry.bindArgs(stmt);
                    long rowId = stmt.executeInsert();
                    stmt.clearBindings();
                    // The entry must be cleared between messages because fillEntry sets
                    // contentType and content only when the message has content. Without clear, a
                    // message with no content would be stored with the previous message's content.
                    entry.clear();
                    // Only messages whose insert returned a positive row id are returned. Example:
                    // with three messages where the second insert returns 0, the list holds the
                    // first and third.
                    if (rowId > 0) {
                        ret.add(message);
                    }
                }
            }

            TraceLogger.logInfo("[TAG] MsgDB bulkInsert", "[DB] bulk insert cid=" + cid + " sz="
                    + ret.size());
            DBManager.getInstance().setTransactionSuccessful(dbName);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            DBManager.getInstance().endTransaction(dbName);
        }

        return ret;
    }

    public int updateMessage(String cid, long mid, ContentValues values) {
        if (mIMContext.checkStorageFull() || TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return 0;
        }
        // The caller's values are applied as given, with no SENDING-to-OFFLINE mapping. Returns
        // the count of rows with this mid that were changed.
        return DBManager.getInstance().update(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid), values,
                "mid=?",
                new String[]{Long.toString(mid)});
    }

    public int markRead(String cid, List<Long> mids) {
        if (mIMContext.checkStorageFull() || TextUtils.isEmpty(cid)) {
            return 0;
        }
        if (mids == null || mids.isEmpty() || !mIMContext.isAuthValid()) {
            return 0;
        }

        StringBuilder where = new StringBuilder();
        String[] whereArgs = buildInClause(mids, where);
        ContentValues values = new ContentValues();
        // Only isRead changes. Every row whose mid appears in the list is set to READ.
        values.put("isRead", ReadStatus.READ.typeValue());
        return DBManager.getInstance().update(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid), values,
                where.toString(),
                whereArgs);
    }

    public int updateReadState(String cid, MessageImpl message) {
        if (mIMContext.checkStorageFull() || TextUtils.isEmpty(cid) || message == null
                || !mIMContext.isAuthValid()) {
            return 0;
        }

        ContentValues values = new ContentValues();
        // Rows are matched by senderId and localId, not by mid. The status is written as is,
        // unlike fillEntry, which stores SENDING as OFFLINE.
        values.put("unreadCount", message.mUnreadCount);
        values.put("totalCount", message.mTotalCount);
        values.put("messageStatus", message.mMessageStatus.typeValue());
        int ret = DBManager.getInstance().update(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid), values,
                "senderId=? AND localId=?",
                new String[]{String.valueOf(message.mSenderId), message.mLocalId});
        return ret;
    }

    // =========================================================================
    // read API
    // =========================================================================

    public List<MessageImpl> queryMessages(ConversationImpl conversation, MessageImpl cursorObj,
            int pageSize, boolean isForward, int contentType, boolean containMax, long senderId) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationId())
                || !mIMContext.isAuthValid()) {
            // An empty list, not null, unlike getMessagesByIds.
            return new ArrayList<>();
        }

        // The boundary comes from the cursor message. Without one, a forward query starts at
        // createdAt >= 0 and a backward query at createdAt <= Long.MAX_VALUE, so the page starts
        // at the oldest or newest end of the table.
        long maxTime = 0;
        long maxMsgId = 0;
        if (cursorObj != null) {
            maxTime = cursorObj.mCreatedAt;
            maxMsgId = cursorObj.mMid;
        } else if (!isForward) {
            maxTime = Long.MAX_VALUE;
        }

        // build query args
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(maxTime));

        StringBuilder where = new StringBuilder(64);
        // Forward pages take rows at or after the boundary time, and backward pages take rows at
        // or before it. The sort order below matches the direction.
        if (isForward) {
            where.append("createdAt>=?");
        } else {
            where.append("createdAt<=?");
        }

        // A contentType of 0 or less means no content filter.
        if (contentType > 0) {
            where.append(" AND ");
            where.append("contentType=?");
            selectionArgs.add(String.valueOf(contentType));
        }
        // This excludes only the boundary message itself, by mid. Other rows with the same
        // createdAt still match. With no cursor, maxMsgId is 0, so only a row with mid 0 is
        // dropped.
        if (!containMax) {
            where.append(" AND ");
            where.append("mid!=?");
            selectionArgs.add(String.valueOf(maxMsgId));
        }

        // restrict to one sender
        if (senderId != 0L) {
            where.append(" AND ");
            where.append("senderId=?");
            selectionArgs.add(String.valueOf(senderId));
        }

        // SQLite's "offset, count" form. A pageSize of 0 or less gives "0, 20" with the default
        // MessageTable.pageSize.
        String limit = "0, " + (pageSize > 0 ? pageSize : MessageTable.pageSize);
        String sortOrder = "createdAt" + (isForward ? " ASC" : " DESC");
        // flip is true for backward pages, so the newest-first rows are prepended and the returned
        // list is oldest-first in both directions. Example: rows at times 1, 2 and 3 come back as
        // 3, 2, 1 and become [1, 2, 3].
        return queryList(where.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                sortOrder, limit, conversation, !isForward);
    }

    public MessageImpl queryLatest(String cid, ConversationImpl conversation) {
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return null;
        }

        // With no selection, the first row by descending createdAt is the newest message, or null
        // for an empty table.
        return queryOne(cid, null, null,
                "createdAt DESC", "0, 1", conversation);
    }

    public MessageImpl getMessage(String cid, long mid, ConversationImpl conversation) {
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return null;
        }

        return queryOne(cid, "mid=?", new String[]{Long.toString(mid)}, null,
                "0, 1", conversation);
    }

    public MessageImpl getMessageByLocalId(String cid, long sender, String localId,
            ConversationImpl conversation) {
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return null;
        }

        String where = "senderId=? AND localId=?";
        return queryOne(cid, where, new String[]{String.valueOf(sender), localId}, null,
                "0, 1", conversation);
    }

    /**
     * Returns the first row as a message, or null when there is no cursor or no row. The finally
     * block closes the cursor even on the early return.
     */
    private MessageImpl queryOne(String cid,
            String selection, String[] selectionArgs, String sortOrder, String limit,
            ConversationImpl conversation) {
        Cursor cursor = DBManager.getInstance().query(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid),
                DatabaseUtils.getColumnNames(MessageEntry.class),
                selection, selectionArgs, sortOrder, limit);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return fromCursor(cursor, conversation);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * conversation must be non-null because its id names the table; the public callers check this
     * first. The initial list capacity is only a size hint.
     */
    private List<MessageImpl> queryList(String selection,
            String[] selectionArgs, String sortOrder, String limit,
            ConversationImpl conversation, boolean flip) {
        Cursor cursor = null;
        String tableName =
                MessageTable.getTableName(conversation.conversationId());
        List<MessageImpl> messages = new ArrayList<>(MessageTable.pageSize);
        cursor = DBManager.getInstance().query(mIMContext.getDbName(), MessageEntry.class,
                tableName, DatabaseUtils.getColumnNames(MessageEntry.class),
                selection, selectionArgs, sortOrder, limit);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    MessageImpl message = fromCursor(cursor, conversation);
                    if (message != null) {
                        if (flip) {
                            // Prepending reverses the SQL order; see queryMessages.
                            messages.add(0, message);
                        } else {
                            messages.add(message);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return messages;
    }

    public List<MessageImpl> getMessagesByIds(ConversationImpl conversation, List<Long> mids) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationId())
                || mids == null || mids.isEmpty() || !mIMContext.isAuthValid()) {
            // Returns null on bad input, unlike queryMessages.
            return null;
        }

        StringBuilder where = new StringBuilder();
        // The size includes null entries that buildInClause skips, so the limit can exceed the
        // number of placeholders. With no sort order, rows come back in the database's order, not
        // the order of mids.
        int sz = mids.size();
        String[] whereArgs = buildInClause(mids, where);
        return queryList(where.toString(), whereArgs,
                null, String.valueOf(sz), conversation, false);
    }

    public int countBetween(String cid, Message begin, Message end, CreatorType creatorType) {
        if (TextUtils.isEmpty(cid) || begin == null || end == null
                || !mIMContext.isAuthValid()) {
            return 0;
        }

        // Only the sign of compareTo is used: it picks the direction and, with 0, returns 0
        // without querying.
        int ret = begin.compareTo(end);
        if (ret == 0) {
            return 0;
        }

        StringBuilder where = new StringBuilder(32);
        String[] selectionArgs;
        boolean reverse = false;
        // For a negative compare, the range is begin.createdAt <= createdAt <= end.createdAt and
        // the count is negated. Otherwise it is end.createdAt <= createdAt <= begin.createdAt and
        // the count stays positive. Example: four matching rows with a negative compare give -4.
        if (ret < 0) {
            reverse = true;
            where.append("createdAt>=?")
                    .append(" AND ")
                    .append("createdAt<=?");
        } else {
            where.append("createdAt<=?")
                    .append(" AND ")
                    .append("createdAt>=?");
        }

        /* exclude the boundary of begin */
        where.append(" AND ").append("mid!=?");

        // Argument order must follow the placeholders: begin time, end time, begin mid, then the
        // creator type if one is given.
        if (creatorType == null) {
            selectionArgs = new String[]{Long.toString(begin.createdAt()),
                    Long.toString(end.createdAt()), Long.toString(begin.messageId())};
        } else {
            where.append(" AND ").append("creatorType=?");
            selectionArgs = new String[]{Long.toString(begin.createdAt()),
                    Long.toString(end.createdAt()), Long.toString(begin.messageId()),
                    Integer.toString(creatorType.typeValue())};
        }

        // COUNT(_id) yields a single row, so the sort order and "0,1" limit do not change the
        // result. end's row is counted when its time is in range, since only begin's mid is
        // excluded.
        Cursor cursor = DBManager.getInstance().query(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid),
                MessageTable.countColumns, where.toString(),
                selectionArgs, "createdAt ASC", "0,1");
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    ret = cursor.getInt(0);
                    if (reverse) {
                        ret = -ret;
                    }
                    return ret;
                }
            } finally {
                cursor.close();
            }
        }

        // Reached when there is no cursor or no row, so a failed count reads as 0.
        return 0;
    }

    /**
     * Walks |distance| messages away from source in time order, forward for a positive distance
     * and backward for a negative one. source is always excluded by mid. The last row of the
     * limited result is the target.
     */
    public Message getMessageAt(String cid, Message source, int distance,
            CreatorType creatorType, boolean includeEnd, ConversationImpl conversation) {
        if (TextUtils.isEmpty(cid) || source == null || !mIMContext.isAuthValid()) {
            return null;
        }
        if (distance == 0) {
            return source;
        }

        // Example: distance -3 queries up to three rows with createdAt <= source's time in
        // descending order. The last of them is three steps back.
        int count = Math.abs(distance);
        String selection;
        String sortOrder;
        String[] selectionArgs;
        if (distance > 0) {
            selection = "createdAt>=?" + " AND " + "mid!=?";
            sortOrder = "createdAt ASC";
        } else {
            selection = "createdAt<=?" + " AND " + "mid!=?";
            sortOrder = "createdAt DESC";
        }

        if (creatorType != null) {
            selection += " AND " + "creatorType=?";
            selectionArgs = new String[]{
                    Long.toString(source.createdAt()), Long.toString(source.messageId()),
                    Integer.toString(creatorType.typeValue())};
        } else {
            selectionArgs = new String[]{Long.toString(source.createdAt()),
                    Long.toString(source.messageId())};
        }

        String limit = "0, " + count;
        Cursor cursor = DBManager.getInstance().query(mIMContext.getDbName(), MessageEntry.class,
                MessageTable.getTableName(cid),
                DatabaseUtils.getColumnNames(MessageEntry.class), selection, selectionArgs,
                sortOrder, limit);
        if (cursor != null) {
            try {
                // without includeEnd, the full distance must be available
                if (includeEnd || cursor.getCount() == count) {
                    // With includeEnd, a shorter result still returns its farthest row.
                    if (cursor.moveToLast()) {
                        return fromCursor(cursor, conversation);
                    }
                    // With includeEnd and no rows at all, source itself is the end of the walk.
                    if (includeEnd) {
                        return source;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Reached without includeEnd when fewer than |distance| messages exist in that direction,
        // or when there is no cursor.
        return null;
    }

    // =========================================================================
    // implementation
    // =========================================================================

    /**
     * Table
     */
    public static final class MessageTable {
        /**
         * A mutable static shared by every instance. It is the default page size in queryMessages
         * and the initial list capacity in queryList.
         */
        public static int pageSize = 20;

        /* count columns */
        public static final String[] countColumns = {
                "COUNT(_id)",};

        /**
         * Only ':' is replaced, so "12:34" maps to "tbmsg_12_34". A null cid throws
         * NullPointerException.
         */
        public static String getTableName(String cid) {
            return "tbmsg_" + cid.replace(':', '_');
        }
    }

    /**
     * Builds "mid IN (?,?,…)" plus its args, one arg per placeholder; null ids after the first are
     * skipped. mids must be non-empty because the first element is read unconditionally. Example:
     * [5,null,7] gives "mid IN (?,?)" with {"5","7"}.
     */
    private String[] buildInClause(List<Long> mids, StringBuilder where) {
        int sz = mids.size();
        List<String> whereArgs = new ArrayList<String>(sz);
        where.append("mid").append(" IN (");
        where.append("?");
        whereArgs.add(Long.toString(Utils.longValue(mids.get(0))));
        for (int i = 1; i < sz; i++) {
            Long mid = mids.get(i);
            if (mid != null) {
                whereArgs.add(Long.toString(mid));
                where.append(",").append("?");
            }
        }
        where.append(")");
        return whereArgs.toArray(new String[whereArgs.size()]);
    }

    /**
     * Copies a message into an entry for binding to the insert statement. A stored row never holds
     * SENDING, because it is written as OFFLINE. Fields not in their own columns are packed into
     * one ext JSON object under atIds, tplId, flag and local_extras; fromCursor reads the same
     * keys back. If building that JSON fails, the exception is printed and entry.ext is left as it
     * was.
     */
    public static void fillEntry(String cid, MessageImpl message, MessageEntry entry) {
        if (message != null) {
            entry.cid = cid;
            entry.localId = message.mLocalId;
            entry.mid = message.mMid;
            entry.senderId = message.mSenderId;
            entry.type = message.mMessageType.typeValue();
            entry.creatorType = message.mCreatorType.typeValue();
            entry.createdAt = message.mCreatedAt;
            entry.lastModify = message.mLastModify;
            entry.messageStatus = message.mMessageStatus == MessageStatus.SENDING
                    ? MessageStatus.OFFLINE.typeValue() : message.mMessageStatus.typeValue();
            entry.unreadCount = message.mUnreadCount;
            entry.totalCount = message.mTotalCount;
            // With no content, contentType and content are left as they were in the entry, which
            // is why reused entries must be cleared.
            if (message.mMessageContent != null) {
                entry.contentType = message.mMessageContent.type();
                entry.content = message.mMessageContent.toString();
            }
            entry.tag = message.mTag;
            entry.extension = Utils.toJson(message.mExtension);
            entry.memberTag = message.mPrivateTag;
            entry.memberExtension = Utils.toJson(message.mPrivateExtension);
            entry.isRead = message.mIsRead ? ReadStatus.READ.typeValue()
                    : ReadStatus.UNREAD.typeValue();
            try {
                JSONObject extJson = new JSONObject();
                extJson.put("atIds", Utils.toJson(message.mAtOpenIds));
                extJson.put("tplId", message.mTemplateId);
                extJson.put("flag", message.mFlag);
                extJson.put("local_extras", Utils.toJson(message.mLocalExtras));
                entry.ext = extJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a null message; otherwise a fresh ContentValues filled by fillValues.
     */
    public static ContentValues toContentValues(String cid, MessageImpl message) {
        if (message == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        fillValues(cid, message, values);
        return values;
    }

    /**
     * Writes the same columns and ext keys as fillEntry, with the same SENDING-to-OFFLINE mapping,
     * so both must be updated together.
     */
    public static void fillValues(String cid, MessageImpl message, ContentValues values) {
        if (message != null) {
            values.put("cid", cid);
            values.put("localId", message.mLocalId);
            values.put("mid", message.mMid);
            values.put("senderId", message.mSenderId);
            values.put("type", message.mMessageType.typeValue());
            values.put("creatorType", message.mCreatorType.typeValue());
            values.put("createdAt", message.mCreatedAt);
            values.put("lastModify", message.mLastModify);
            values.put("messageStatus",
                    message.mMessageStatus == MessageStatus.SENDING
                            ? MessageStatus.OFFLINE.typeValue() : message.mMessageStatus
                            .typeValue());
            values.put("unreadCount", message.mUnreadCount);
            values.put("totalCount", message.mTotalCount);
            if (message.mMessageContent != null) {
                values.put("contentType", message.mMessageContent.type());
                values.put("content", message.mMessageContent.toString());
            }
            values.put("tag", Long.valueOf(message.mTag));
            values.put("extension", Utils.toJson(message.mExtension));
            values.put("memberTag", message.mPrivateTag);
            values.put("memberExtension", Utils.toJson(message.mPrivateExtension));
            values.put("isRead", message.mIsRead ? ReadStatus.READ.typeValue()
                    : ReadStatus.UNREAD.typeValue());
            try {
                JSONObject extJson = new JSONObject();
                extJson.put("atIds", Utils.toJson(message.mAtOpenIds));
                extJson.put("tplId", message.mTemplateId);
                extJson.put("local_extras", Utils.toJson(message.mLocalExtras));
                extJson.put("flag", message.mFlag);
                values.put("ext", extJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads columns by fixed index 2 through 19, so the column order from
     * DatabaseUtils.getColumnNames(MessageEntry.class) must match these positions. Indexes 0 and 1
     * are not read. The conversation is attached from the argument, not from the row.
     */
    public static MessageImpl fromCursor(Cursor cursor, ConversationImpl conversation) {
        if (cursor == null) {
            return null;
        }

        MessageImpl message = MessageImpl.newInstance();
        message.mConversation = conversation;
        message.mLocalId = cursor.getString(2);
        message.mMid = cursor.getLong(3);
        message.mSenderId = cursor.getLong(4);
        message.mMessageType = MessageType.fromValue(cursor.getInt(5));
        message.mCreatorType = CreatorType.fromValue(cursor.getInt(6));
        message.mCreatedAt = cursor.getLong(7);
        message.mLastModify = cursor.getLong(8);
        message.mMessageStatus = MessageStatus.fromValue(cursor.getInt(9));
        message.mUnreadCount = cursor.getInt(10);
        message.mTotalCount = cursor.getInt(11);
        message.mMessageContent = InternalContent.createContent(cursor.getInt(12),
                cursor.getString(13));
        message.mTag = cursor.getLong(14);
        message.mExtension = Utils.fromJson(cursor.getString(15));
        message.mPrivateTag = cursor.getLong(16);
        message.mPrivateExtension = Utils.fromJson(cursor.getString(17));
        message.mIsRead = cursor.getInt(18) == ReadStatus.READ.typeValue();
        // A JSON failure is printed and the message is still returned, with the ext-derived fields
        // left unset. Missing keys give 0 from optInt and an empty string from optString.
        try {
            JSONObject extJson = new JSONObject(cursor.getString(19));
            String atOpenId = extJson.optString("atIds");
            message.mAtOpenIds = MessageConverter.parseLongKeyMap(atOpenId);
            message.mTemplateId = extJson.optInt("tplId");
            message.mLocalExtras = Utils.fromJson(extJson.optString("local_extras"));
            message.mFlag = extJson.optInt("flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called only after every field, including the ext values, has been set.
        message.doAfter();
        return message;
    }

}
