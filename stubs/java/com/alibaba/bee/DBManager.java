// Stand-in for com.alibaba.bee.DBManager (SQLite ORM "bee", not served): one plain android.database.sqlite database
// per name under the app's database directory, opened on first use. Every call naming a table first creates it
// (and its indexes) from the entry class if missing, so per-conversation tables work before any insert.
// setCryptEnabled only records the flag: this stand-in stores all data UNENCRYPTED.
package com.alibaba.bee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.bee.impl.table.TableSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBManager {
    private static final DBManager sInstance = new DBManager();
    private static final Pattern INSERT_TABLE = Pattern.compile("\\bINTO\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    private final Map<String, SQLiteDatabase> mDatabases = new HashMap<String, SQLiteDatabase>();
    private final Set<String> mTables = ConcurrentHashMap.newKeySet();
    private volatile Context mContext;
    private volatile boolean mCryptEnabled;

    private DBManager() {
    }

    public static DBManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setCryptEnabled(boolean enabled) {
        mCryptEnabled = enabled;
        if (enabled) {
            Log.w("DBManager", "encryption requested; this stand-in stores data unencrypted");
        }
    }

    /** Opens (or creates) the database and returns its file path; throws SQLiteException if it cannot be opened. */
    public String getPath(String dbName) {
        return open(dbName).getPath();
    }

    public SQLiteStatement compileStatement(String dbName, Class<?> entry, String sql) {
        SQLiteDatabase db = open(dbName);
        Matcher m = INSERT_TABLE.matcher(sql);
        if (m.find()) {
            ensureTable(dbName, db, entry, m.group(1));
        }
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction(String dbName) {
        open(dbName).beginTransaction();
    }

    public void setTransactionSuccessful(String dbName) {
        open(dbName).setTransactionSuccessful();
    }

    public void endTransaction(String dbName) {
        open(dbName).endTransaction();
    }

    public Cursor query(String dbName, Class<?> entry, String table, String[] columns, String selection,
            String[] selectionArgs, String orderBy, String limit) {
        return table(dbName, entry, table).query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    public int update(String dbName, Class<?> entry, String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        return table(dbName, entry, table).update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String dbName, Class<?> entry, String table, ContentValues values,
            String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return table(dbName, entry, table).updateWithOnConflict(table, values, whereClause, whereArgs,
                conflictAlgorithm);
    }

    public long insert(String dbName, Class<?> entry, String table, ContentValues values) {
        return table(dbName, entry, table).insert(table, null, values);
    }

    public long insertWithOnConflict(String dbName, Class<?> entry, String table, ContentValues values,
            int conflictAlgorithm) {
        return table(dbName, entry, table).insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public long replace(String dbName, Class<?> entry, String table, ContentValues values) {
        return table(dbName, entry, table).replace(table, null, values);
    }

    public int delete(String dbName, Class<?> entry, String table, String whereClause, String[] whereArgs) {
        return table(dbName, entry, table).delete(table, whereClause, whereArgs);
    }

    private SQLiteDatabase table(String dbName, Class<?> entry, String table) {
        SQLiteDatabase db = open(dbName);
        ensureTable(dbName, db, entry, table);
        return db;
    }

    private synchronized SQLiteDatabase open(final String dbName) {
        SQLiteDatabase db = mDatabases.get(dbName);
        if (db == null || !db.isOpen()) {
            db = mContext.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            mDatabases.put(dbName, db);
            mTables.removeIf(new Predicate<String>() {
                @Override
                public boolean test(String key) {
                    return key.startsWith(dbName + "/");
                }
            });
        }
        return db;
    }

    /** Not under the lock: DDL may wait for another thread's transaction, which may need open(). */
    private void ensureTable(String dbName, SQLiteDatabase db, Class<?> entry, String table) {
        String key = dbName + "/" + table;
        if (!mTables.contains(key)) {
            for (String sql : TableSchema.createSql(entry, table)) {
                db.execSQL(sql);
            }
            mTables.add(key);
        }
    }
}
