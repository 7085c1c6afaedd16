/*
 * Stores and reads user rows in the local database named by the injected ImContext, converting
 * between UserRecord objects and UserEntry rows. Writes bind a UserEntry filled by copyToEntry
 * into a compiled replace statement. Reads map cursor rows back through fillWithCursor and
 * UserRecord.fromEntry. mergeUser, bulkMergeUsers and updateUser each return 0 without writing
 * when the context reports that storage is full.
 */
package com.alibaba.wukong.im.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.UserEntry;
import com.alibaba.wukong.im.UserRecord;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserDB {
    @Inject
    protected ImContext mIMContext;

    /**
     * Writes one user and returns 1 on success. It returns 0 when storage is full, the user is
     * null, or compiling or executing the statement throws, in which case the stack trace is
     * printed.
     */
    public int mergeUser(UserRecord user) {
        if (mIMContext.checkStorageFull() || user == null) {
            return 0;
        }

        int ret = 0;
        SQLiteStatement stmt = null;
        try {

            String sql = DatabaseUtils.getReplaceStatement(UserEntry.class, UserEntry.TABLE_NAME);
            stmt = DBManager.getInstance().compileStatement(mIMContext.getDbName(), UserEntry.class, sql);
            UserEntry userEntry = new UserEntry();
            copyToEntry(userEntry, user);
            userEntry.bindArgs(stmt);
            stmt.execute();
            ret = 1;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return ret;
    }

    /**
     * Writes all non-null users inside one transaction, reusing one compiled statement and one
     * UserEntry, and returns how many rows were executed. If a row throws part way, the rows
     * already executed are still counted: the fourth of five throwing returns 3. In that case
     * setTransactionSuccessful is skipped before endTransaction.
     */
    public int bulkMergeUsers(List<UserRecord> userObjects) {
        if (mIMContext.checkStorageFull() || userObjects == null || userObjects.isEmpty()) {
            return 0;
        }

        int ret = 0;
        String dbName = mIMContext.getDbName();
        SQLiteStatement stmt = null;
        try {
            DBManager.getInstance().beginTransaction(dbName);
            String sql = DatabaseUtils.getReplaceStatement(UserEntry.class, UserEntry.TABLE_NAME);
            stmt = DBManager.getInstance().compileStatement(dbName, UserEntry.class, sql);

            UserEntry userEntry = new UserEntry();
            for (UserRecord user : userObjects) {
                if (user != null) {
                    copyToEntry(userEntry, user);
                    userEntry.bindArgs(stmt);
                    stmt.execute();
                    // Bindings and entry fields are reset so values from the previous user cannot
                    // carry into the next row.
                    stmt.clearBindings();
                    userEntry.clear();
                    ret++;
                }
            }

            DBManager.getInstance().setTransactionSuccessful(dbName);

        } catch (Exception e) {
            Log.e("UserDB", "bulkMerge error " + e.getMessage());

        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // Runs on every path, so the transaction begun above is ended even after an exception.
            DBManager.getInstance().endTransaction(dbName);
        }

        return ret;
    }

    /**
     * Looks up a user by openId. The limit "0, 1" reads at most the first matching row. Returns
     * null when the cursor is null or no row matches.
     */
    public UserRecord queryUser(long openId) {
        UserRecord user = null;
        Cursor cursor = DBManager.getInstance().query(mIMContext.getDbName(), UserEntry.class,
                UserEntry.TABLE_NAME, DatabaseUtils.getColumnNames(UserEntry.class),
                "openId=?", new String[] { Long.toString(openId) }, null, "0, 1");

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    UserEntry userEntry = new UserEntry();
                    userEntry.fillWithCursor(cursor);
                    user = UserRecord.fromEntry(userEntry);
                }
            } finally {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Same single-row lookup as queryUser, matched on the mobile column.
     */
    public UserRecord queryUserByMobile(String mobile) {
        UserRecord user = null;
        Cursor cursor = DBManager.getInstance().query(mIMContext.getDbName(), UserEntry.class,
                UserEntry.TABLE_NAME, DatabaseUtils.getColumnNames(UserEntry.class),
                "mobile=?", new String[] { mobile }, null, "0, 1");

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    UserEntry userEntry = new UserEntry();
                    userEntry.fillWithCursor(cursor);
                    user = UserRecord.fromEntry(userEntry);
                }
            } finally {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Reads up to pageSize rows with no filter or offset. Returns null when pageSize is 0 or
     * negative or the cursor is null, otherwise a list that may be empty. For example, pageSize 20
     * on a table of 5 users yields 5 records.
     */
    public List<UserRecord> loadUsers(int pageSize) {
        List<UserRecord> list = null;
        if (pageSize > 0) {
            Cursor cursor = DBManager.getInstance().query(mIMContext.getDbName(), UserEntry.class,
                    UserEntry.TABLE_NAME, DatabaseUtils.getColumnNames(UserEntry.class),
                    null, null, null, pageSize + "");

            if (cursor != null) {
                list = new ArrayList<UserRecord>();
                Log.v("UserDB", "get users cnt=" + cursor.getCount());

                try {
                    UserEntry userEntry = new UserEntry();
                    while (cursor.moveToNext()) {
                        userEntry.fillWithCursor(cursor);
                        UserRecord user = UserRecord.fromEntry(userEntry);
                        list.add(user);

                        // The entry is reused across rows, so it is cleared before the next fill.
                        userEntry.clear();
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Applies the values to rows whose openId matches and returns the count DBManager reports.
     * Returns 0 without querying when storage is full or the values are null or empty.
     */
    public int updateUser(long openId, ContentValues values) {
        if (mIMContext.checkStorageFull() || values == null || values.size() == 0) {
            return 0;
        }

        int count = DBManager.getInstance().update(mIMContext.getDbName(), UserEntry.class, UserEntry.TABLE_NAME, values,
                "openId=?", new String[] { Long.toString(openId) });
        return count;
    }

    /**
     * Turns the active flag into 1 or 0 and the extension into JSON. Does nothing if either
     * argument is null.
     */
    protected void copyToEntry(UserEntry userEntry, UserRecord user) {
        if (user != null && userEntry != null) {
            userEntry.mOpenId = user.mOpenId;
            userEntry.mTag = user.mTag;
            userEntry.mNickname = user.mNickname;
            userEntry.mNicknamePinyin = user.mNicknamePinyin;
            userEntry.mGender = user.mGender;
            userEntry.mAvatar = user.mAvatar;
            userEntry.mRemark = user.mRemark;
            userEntry.mBirthday = user.mBirthday;
            userEntry.mCity = user.mCity;
            userEntry.mCountryCode = user.mCountryCode;
            userEntry.mMobile = user.mMobile;
            userEntry.mIsActive = user.mActive ? 1 : 0;
            userEntry.mExtension = Utils.toJson(user.mExtension);
            userEntry.mAlias = user.mAlias;
            userEntry.mAliasPinyin = user.mAliasPinyin;
        }
    }
}
