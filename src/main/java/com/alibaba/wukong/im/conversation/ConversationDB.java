/*
 * Stores conversations and their latest messages in two tables of the per-user database named by
 * the injected ImContext, using DBManager. Every public method does nothing and returns 0 or null
 * when auth is invalid. Every write except the deletes also returns 0 first when storage is full.
 * Conversation rows are written from ContentValues built by toContentValues, or in batch merges
 * from a ConversationRecord filled by copyToRecord, and fromCursor reads them back by column
 * index. Loading attaches each conversation's latest message from the last-message table, and
 * deleting a conversation also deletes its last-message row.
 */
package com.alibaba.wukong.im.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ConversationRecord;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.LastMessageRecord;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.message.MessageDs;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationDB {

    /**
     * Set by the Dagger adapter after construction; every method dereferences it, so no method may
     * run before injection.
     */
    @Inject
    protected ImContext mIMContext;

    /**
     * Insert one conversation to db.
     *
     * @param conversation
     *            the conversation to insert.
     * @return the inserted row id.
     */
    public long insertConversation(ConversationImpl conversation) {
        long rowId = 0L;
        // The storage check runs before the null and auth checks, so full storage returns 0 even
        // for a null conversation.
        if (mIMContext.checkStorageFull()) {
            return 0L;
        }

        if (conversation != null && mIMContext.isAuthValid()) {
            ContentValues values = toContentValues(conversation);
            if (values != null) {
                DBManager dbManager = DBManager.getInstance();
                // With CONFLICT_IGNORE an insert that breaks a constraint is dropped instead of
                // overwriting the existing row; updateConversation is the path that changes an
                // existing row.
                rowId = dbManager.insertWithOnConflict(mIMContext.getDbName(),
                        ConversationRecord.class, ConversationRecord.TABLE_NAME, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        return rowId;
    }

    /**
     * Update one conversation to db.
     *
     * @param conversation
     *            the conversation to update.
     * @return the update row count.
     */
    public int updateConversation(ConversationImpl conversation) {
        int rowCount = 0;
        if (mIMContext.checkStorageFull()) {
            return 0;
        }

        if (conversation != null && mIMContext.isAuthValid()) {
            ContentValues values = toContentValues(conversation);
            if (values != null) {
                DBManager dbManager = DBManager.getInstance();
                // Rows are matched on cid, so mConversationId must be set; every column from
                // toContentValues is rewritten, cid included.
                String cid = "cid" + "=?";
                String[] cids = { conversation.mConversationId };
                // CONFLICT_IGNORE makes an update that would break a constraint leave that row
                // unchanged instead of throwing.
                rowCount = dbManager.updateWithOnConflict(mIMContext.getDbName(),
                        ConversationRecord.class, ConversationRecord.TABLE_NAME, values,
                        cid, cids, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        return rowCount;
    }

    /**
     * Partial update of one conversation, where only the columns present in values change. An
     * empty cid or null or empty values returns 0 without touching the database.
     */
    public int updateById(String cid, ContentValues values) {
        if (mIMContext.checkStorageFull()) {
            return 0;
        }
        int updateCount = 0;
        if (TextUtils.isEmpty(cid) || (values == null) || (values.size() == 0)) {
            return 0;
        }

        if (mIMContext.isAuthValid()) {
            String where = "cid" + "=?";
            String[] whereArgs = { cid };
            updateCount = DBManager.getInstance().update(mIMContext.getDbName(),
                    ConversationRecord.class, ConversationRecord.TABLE_NAME, values,
                    where, whereArgs);
        }

        return updateCount;
    }

    /**
     * Same as updateById but for several cids in one statement. A null or empty list returns 0
     * before buildCidInClause runs, which needs at least one element.
     */
    public int updateByIds(List<String> cids, ContentValues values) {
        if (mIMContext.checkStorageFull()) {
            return 0;
        }
        int updateCount = 0;
        if ((cids == null) || cids.isEmpty() || (values == null) || (values.size() == 0)) {
            return 0;
        }

        if (mIMContext.isAuthValid()) {
            StringBuilder whereBuilder = new StringBuilder();
            // whereBuilder is filled in place, and the returned arguments match its placeholders
            // one for one, because empty cids after the first are dropped from both.
            String[] whereArgs = this.buildCidInClause(cids, whereBuilder);
            updateCount = DBManager.getInstance().update(mIMContext.getDbName(),
                    ConversationRecord.class, ConversationRecord.TABLE_NAME, values,
                    whereBuilder.toString(), whereArgs);
        }

        return updateCount;
    }

    /**
     * Applies values to every conversation row, since no where clause is passed. Null or empty
     * values returns 0.
     */
    public int updateAll(ContentValues values) {
        if (mIMContext.checkStorageFull()) {
            return 0;
        }

        int updateCount = 0;
        if ((values == null) || (values.size() == 0)) {
            return 0;
        }

        if (mIMContext.isAuthValid()) {
            updateCount = DBManager.getInstance().update(mIMContext.getDbName(),
                    ConversationRecord.class, ConversationRecord.TABLE_NAME, values, null,
                    null);
        }

        return updateCount;
    }

    /**
     * Appends "cid IN (?,?,...)" to sb and returns the matching arguments, one per placeholder. For
     * cids [a, "", c] it appends "cid IN (?,?)" and returns {a, c}. The first element is taken
     * without the empty check applied to the rest.
     */
    private String[] buildCidInClause(List<String> cids, StringBuilder sb) {
        int cidLen = cids.size();
        List<String> whereArgs = new ArrayList<String>(cidLen);
        sb.append("cid").append(" IN (");

        String loopCid;
        // The first placeholder is written without a comma, so the loop can put a comma before
        // each later one.
        sb.append("?");
        loopCid = cids.get(0);
        whereArgs.add(loopCid);

        for (int i = 1; i < cidLen; i++) {
            loopCid = cids.get(i);
            if (TextUtils.isEmpty(loopCid)) {
                continue;
            }

            whereArgs.add(loopCid);
            sb.append(",");
            sb.append("?");
        }

        sb.append(")");
        return whereArgs.toArray(new String[whereArgs.size()]);
    }

    /**
     * batch merge(replace or insert) conversations to db.
     *
     * @param records
     *            the conversations.
     * @return the replace or insert count.
     */
    public int mergeConversations(List<ConversationImpl> records) {
        if (mIMContext.checkStorageFull()) {
            return 0;
        }

        int rowCount = 0;
        if (records == null || records.isEmpty() || !mIMContext.isAuthValid()) {
            return rowCount;
        }

        // Declared outside the try so that finally can close it even when compiling or executing
        // fails.
        SQLiteStatement stmt = null;
        String dbName = mIMContext.getDbName();
        try {
            // The whole batch runs in one transaction and commits at endTransaction only if
            // setTransactionSuccessful was reached.
            DBManager.getInstance().beginTransaction(dbName);
            // The replace statement is compiled once and bound again for each row, so a row whose
            // key already exists is overwritten rather than added a second time.
            stmt = DBManager.getInstance().compileStatement(
                    dbName,
                    ConversationRecord.class,
                    DatabaseUtils.getReplaceStatement(ConversationRecord.class,
                            ConversationRecord.TABLE_NAME));
            // One record is reused for all rows; clearBindings and clear after each execute keep
            // one conversation's values out of the next.
            ConversationRecord entry = new ConversationRecord();
            for (ConversationImpl co : records) {
                if (co == null) {
                    continue;
                }

                copyToRecord(co, entry);
                entry.bindArgs(stmt);
                stmt.execute();
                stmt.clearBindings();
                entry.clear();

                // Counts executed statements, not changed rows; null entries are skipped and not
                // counted.
                rowCount++;
            }

            DBManager.getInstance().setTransactionSuccessful(dbName);
        } catch (Exception e) {
            Log.e("ConversationDB", "bulkMerge error " + e.getMessage());
            // the transaction rolls back, so no row was saved
            rowCount = 0;
        } finally {
            if (stmt != null) {
                stmt.close();
            }

            // Runs on both success and failure, after the statement is closed.
            DBManager.getInstance().endTransaction(dbName);
        }

        return rowCount;
    }

    /**
     * delete conversation from conversation table and last message table.
     *
     * @param cid
     *            the id of the conversation to delete.
     * @return the delete row count.
     */
    public int deleteConversation(String cid) {
        int rowCount = 0;
        // There is no storage-full check, so a delete can still free space when storage is full.
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return rowCount;
        }

        String where = "cid" + "=?";
        String[] whereArgs = { cid };
        rowCount = DBManager.getInstance().delete(mIMContext.getDbName(),
                ConversationRecord.class, ConversationRecord.TABLE_NAME, where, whereArgs);

        // The last-message table is touched only when a conversation row was removed, so a cid
        // with no conversation row leaves that table as it was.
        if (rowCount > 0) {
            deleteLastMessage(cid);
        }

        return rowCount;
    }

    /**
     * Writes only each conversation's latest message to the last-message table, replacing any
     * existing row for the same key, inside one transaction. Returns how many replaces succeeded.
     */
    public int saveConversations(List<ConversationImpl> records) {
        if (mIMContext.checkStorageFull()) {
            return 0;
        }

        int rowCount = 0;
        if (records == null || records.isEmpty() || !mIMContext.isAuthValid()) {
            return rowCount;
        }

        String dbName = mIMContext.getDbName();
        // There is no catch, so an exception reaches the caller after endTransaction runs without
        // the success mark and the batch is rolled back.
        try {
            DBManager.getInstance().beginTransaction(dbName);

            // One ContentValues is reused and cleared before each fill, so columns from the
            // previous message do not carry over.
            ContentValues values = new ContentValues();
            for (Conversation co : records) {
                if (co == null) {
                    continue;
                }

                String cid = co.conversationId();
                Message msg = co.latestMessage();
                // Entries with an empty id or no latest message are skipped without being counted.
                if (TextUtils.isEmpty(cid) || msg == null) {
                    continue;
                }

                values.clear();
                // The cast requires every latest message to be a MessageImpl; any other Message
                // type throws ClassCastException.
                MessageDs.fillValues(cid, (MessageImpl) msg, values);
                // Only replaces that return a row id above 0 are counted.
                if (DBManager.getInstance().replace(dbName, LastMessageRecord.class,
                        LastMessageRecord.TABLE_NAME, values) > 0L) {
                    ++rowCount;
                }
            }

            DBManager.getInstance().setTransactionSuccessful(dbName);
        } finally {
            DBManager.getInstance().endTransaction(dbName);
        }

        return rowCount;
    }

    /**
     * Plain insert; updateLastMessage is the variant that overwrites an existing row.
     */
    public long insertLastMessage(String cid, Message msg) {
        long rowId = 0;
        if (mIMContext.checkStorageFull()) {
            return 0L;
        }

        if (TextUtils.isEmpty(cid) || msg == null || !mIMContext.isAuthValid()) {
            return rowId;
        }

        // MessageDs builds the columns, keyed by cid; a null result leaves rowId at 0.
        ContentValues values = MessageDs.toContentValues(cid, (MessageImpl) msg);
        if (values != null) {
            rowId = DBManager.getInstance().insert(mIMContext.getDbName(), LastMessageRecord.class,
                    LastMessageRecord.TABLE_NAME, values);
        }

        return rowId;
    }

    /**
     * Writes the last message with replace, so an existing row with the same key is overwritten.
     * Returns the new row id, or 0 when storage is full, the input is empty or auth is invalid.
     */
    public long updateLastMessage(String cid, Message msg){
        long rowId = 0;
        if (mIMContext.checkStorageFull()) {
            return 0L;
        }

        if (TextUtils.isEmpty(cid) || msg == null || !mIMContext.isAuthValid()) {
            return rowId;
        }

        ContentValues values = MessageDs.toContentValues(cid, (MessageImpl) msg);
        if (values != null) {
            rowId = DBManager.getInstance().replace(mIMContext.getDbName(), LastMessageRecord.class,
                    LastMessageRecord.TABLE_NAME, values);
        }

        return rowId;
    }

    /**
     * Deletes the last-message row for cid and returns the number of rows deleted, held in rowId.
     * It has no storage-full check.
     */
    public long deleteLastMessage(String cid) {
        long rowId = 0;
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return rowId;
        }

        String where = "cid" + "=?";
        String[] whereArgs = { cid };
        rowId = DBManager.getInstance().delete(mIMContext.getDbName(), LastMessageRecord.class,
                LastMessageRecord.TABLE_NAME, where, whereArgs);

        return rowId;
    }

    /**
     * get all the conversations.
     *
     * @return the conversations.
     */
    public List<ConversationImpl> loadConversations() {
        // Stays null when auth is invalid or the query returns no cursor; a table with no rows
        // gives an empty list.
        ArrayList<ConversationImpl> retarray = null;
        if (!mIMContext.isAuthValid()) {
            return retarray;
        }

        String dbName = mIMContext.getDbName();
        Cursor cur = DBManager.getInstance().query(dbName, ConversationRecord.class,
                ConversationRecord.TABLE_NAME,
                DatabaseUtils.getColumnNames(ConversationRecord.class), null, null, null, null);

        if (cur != null) {
            int retCount = cur.getCount();
            retarray = new ArrayList<ConversationImpl>(retCount);

            Log.v("ConversationDB", "conv count " + retCount);
            try {
                ConversationImpl conversation = null;
                // Maps each cid to its conversation so that fillLastMessages can attach messages
                // in one pass over the last-message table. If two rows share a cid, the map keeps
                // only the later one, though both stay in the list.
                Map<String, ConversationImpl> maps = new HashMap<String, ConversationImpl>(retCount);
                while (cur.moveToNext()) {
                    conversation = fromCursor(cur);
                    if (conversation != null) {
                        retarray.add(conversation);
                        maps.put(conversation.conversationId(), conversation);
                    }
                }

                // Called inside the try so the conversation cursor is closed even if filling the
                // messages throws.
                fillLastMessages(dbName, maps);
            } finally {
                cur.close();
            }
        }

        return retarray;
    }

    /**
     * Reads the whole last-message table and sets mLatestMessage on the conversation whose cid
     * matches. The caller's map is changed: each match is removed, so afterwards it holds only
     * conversations with no stored last message.
     */
    private void fillLastMessages(String dbName, Map<String, ConversationImpl> maps) {
        if (!mIMContext.isAuthValid() || maps == null || maps.isEmpty()) {
            return;
        }

        Cursor cur = DBManager.getInstance().query(dbName, LastMessageRecord.class,
                LastMessageRecord.TABLE_NAME,
                DatabaseUtils.getColumnNames(LastMessageRecord.class), null, null, null, null);

        if (cur != null) {
            try {
                String cid = null;
                ConversationImpl conversation = null;
                while (cur.moveToNext()) {
                    // Column 1 is read as the cid, which relies on the column order given by
                    // DatabaseUtils.getColumnNames.
                    cid = cur.getString(1);
                    // remove rather than get, so a second row for the same cid finds nothing and
                    // is ignored.
                    conversation = maps.remove(cid);
                    if (conversation != null) {
                        conversation.mLatestMessage = MessageDs.fromCursor(cur, conversation);
                    }
                }

                // Once per user: conversations still without a stored last message
                // get their latest message looked up and saved to the last message table.
                final String prefsKey = "FILL_LAST_MESSAGE" + mIMContext.getUid();
                // The flag defaults to false, so the backfill runs the first time a load reaches
                // this point for each uid.
                boolean fillLastMsg = IMService.getInstance().getPrefsTools()
                        .getBoolean(prefsKey, false);
                if (!fillLastMsg) {
                    // An error is logged, not rethrown, and the flag below is still set, so the
                    // backfill is not attempted again for this uid.
                    try {
                        for (Map.Entry<String, ConversationImpl> entry : maps.entrySet()) {
                            conversation = entry.getValue();
                            if (conversation != null) {
                                MessageImpl msg = IMService.getInstance().getMessageDs()
                                        .queryLatest(conversation.mConversationId, conversation);
                                if (msg != null) {
                                    conversation.mLatestMessage = msg;
                                    // insertLastMessage checks storage and auth again and may
                                    // write nothing; the message in memory is set either way.
                                    insertLastMessage(conversation.mConversationId, msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ConversationDB", "insert last message error " + e.getMessage());
                    }

                    IMService.getInstance().getPrefsTools().setBoolean(prefsKey, true);
                }
            } finally {
                cur.close();
            }
        }

        return;
    }

    /**
     * get one conversation.
     *
     * @param cid
     *            the id of conversation.
     * @return the conversation.
     */
    public ConversationImpl queryConversation(String cid) {
        ConversationImpl retcon = null;
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return retcon;
        }

        // The limit "0, 1", meaning offset 0 and one row, reads at most one conversation.
        Cursor cur = DBManager.getInstance().query(mIMContext.getDbName(),
                ConversationRecord.class, ConversationRecord.TABLE_NAME,
                DatabaseUtils.getColumnNames(ConversationRecord.class),
                "cid" + "=?", new String[] { cid }, null, "0, 1");
        if (cur != null) {
            try {
                if (cur.moveToNext()) {
                    retcon = fromCursor(cur);
                    // The latest message comes from a separate query on the last-message table and
                    // stays null when none is stored.
                    retcon.mLatestMessage = getLastMessage(retcon.mConversationId, retcon);
                }
            } finally {
                cur.close();
            }
        }

        return retcon;
    }

    /**
     * Returns the stored last message for cid, rebuilt by MessageDs against the given
     * conversation. Returns null when cid is empty, auth is invalid or no row exists.
     */
    protected MessageImpl getLastMessage(String cid, ConversationImpl conversation) {
        MessageImpl retclm = null;
        if (TextUtils.isEmpty(cid) || !mIMContext.isAuthValid()) {
            return retclm;
        }

        Cursor cur = DBManager.getInstance().query(mIMContext.getDbName(),
                LastMessageRecord.class, LastMessageRecord.TABLE_NAME,
                DatabaseUtils.getColumnNames(LastMessageRecord.class),
                "cid" + "=?", new String[] { cid }, null, "0, 1");
        if (cur != null) {
            try {
                if (cur.moveToNext()) {
                    retclm = MessageDs.fromCursor(cur, conversation);
                }
            } finally {
                cur.close();
            }
        }

        return retclm;
    }


    /**
     * convert one conversation to content values.
     *
     * @param conversation
     *            the conversation to convert.
     * @return the content values, or null if the conversation is null.
     */
    private static ContentValues toContentValues(ConversationImpl conversation) {
        ContentValues values = null;
        if (conversation != null) {
            values = new ContentValues();
            values.put("cid", conversation.mConversationId);
            values.put("tag", Long.valueOf(conversation.mTag));
            values.put("type", Integer.valueOf(conversation.mType));
            values.put("title", conversation.mTitle);

            // lastMid stays 0 when the conversation has no latest message.
            long mid = 0L;
            if (conversation.mLatestMessage != null) {
                mid = conversation.mLatestMessage.messageId();
            }

            values.put("lastMid", Long.valueOf(mid));
            values.put("icon", conversation.mIcon);
            values.put("unreadCount", Integer.valueOf(conversation.mUnreadCount));
            values.put("draftContent", conversation.mDraft);
            // mStatus must not be null; its numeric value is stored and read back in fromCursor
            // through ConversationStatus.fromValue.
            values.put("status", Integer.valueOf(conversation.mStatus.value));
            values.put("memberCount", Integer.valueOf(conversation.mTotalMembers));
            // Extension maps are stored as JSON text and parsed again with Utils.fromJson in
            // fromCursor.
            values.put("ext", Utils.toJson(conversation.mExtension));
            values.put("memberExt", Utils.toJson(conversation.mPrivateExtension));
            values.put("createAt", Long.valueOf(conversation.mCreatedAt));
            // Booleans are stored as 1 or 0; fromCursor treats only 1 as true.
            values.put("isNotification", Integer.valueOf(conversation.mNotificationEnabled ? 1 : 0));
            values.put("atStatus", Integer.valueOf(conversation.mHasUnreadAtMe ? 1 : 0));
            values.put("desc", Utils.toJson(conversation.mLocalExtras));
            values.put("top", Long.valueOf(conversation.mTop));
            values.put("lastModify", Long.valueOf(conversation.mLastModify));
        }

        return values;
    }

    /**
     * Must stay field-for-field in step with toContentValues, since mergeConversations writes through this
     * record instead of ContentValues. Does nothing when conversation is null, leaving entry as it
     * was.
     */
    private static void copyToRecord(ConversationImpl conversation, ConversationRecord entry) {
        // A null conversation leaves entry unchanged; mergeConversations never passes null because
        // it skips null entries first.
        if (conversation != null) {
            entry.cid = conversation.mConversationId;
            entry.tag = conversation.mTag;
            entry.type = conversation.mType;
            entry.title = conversation.mTitle;

            long mid = 0L;
            if (conversation.mLatestMessage != null) {
                mid = conversation.mLatestMessage.messageId();
            }

            entry.lastMid = mid;
            entry.icon = conversation.mIcon;
            entry.unreadCount = conversation.mUnreadCount;
            entry.draftContent = conversation.mDraft;
            entry.status = conversation.mStatus.value;
            entry.memberCount = conversation.mTotalMembers;
            entry.ext = Utils.toJson(conversation.mExtension);
            entry.memberExt = Utils.toJson(conversation.mPrivateExtension);
            entry.createAt = conversation.mCreatedAt;
            entry.isNotification = conversation.mNotificationEnabled ? 1 : 0;
            entry.atStatus = conversation.mHasUnreadAtMe ? 1 : 0;
            entry.desc = Utils.toJson(conversation.mLocalExtras);
            entry.top = conversation.mTop;
            entry.lastModify = conversation.mLastModify;
        }
    }

    /**
     * Reads columns by fixed index, so it depends on the column order from
     * DatabaseUtils.getColumnNames(ConversationRecord.class). Indexes 0 and 5 are not read, and
     * mLatestMessage is left for the caller to fill. Returns null only for a null cursor.
     */
    private static ConversationImpl fromCursor(Cursor cur) {
        ConversationImpl conversation = null;
        if (cur != null) {
            conversation = new ConversationImpl();
            conversation.mConversationId = cur.getString(1);
            conversation.mTag = cur.getLong(2);
            conversation.mType = cur.getInt(3);
            conversation.mTitle = cur.getString(4);
            conversation.mIcon = cur.getString(6);
            conversation.mUnreadCount = cur.getInt(7);
            conversation.mDraft = cur.getString(8);
            conversation.mStatus = Conversation.ConversationStatus.fromValue(cur.getInt(9));
            conversation.mTotalMembers = cur.getInt(10);
            conversation.mExtension = Utils.fromJson(cur.getString(11));
            conversation.mPrivateExtension = Utils.fromJson(cur.getString(12));
            conversation.mCreatedAt = cur.getLong(13);
            // Any stored value other than 1, including 0 or a missing value read as 0, gives
            // false.
            conversation.mNotificationEnabled = (cur.getInt(14) == 1);
            conversation.mHasUnreadAtMe = (cur.getInt(15) == 1);
            conversation.mLocalExtras = Utils.fromJson(cur.getString(16));
            conversation.mTop = cur.getLong(17);
            conversation.mLastModify = cur.getLong(18);
        }

        return conversation;
    }

}
