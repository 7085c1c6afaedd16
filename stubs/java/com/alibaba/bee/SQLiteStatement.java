// Stand-in for com.alibaba.bee.SQLiteStatement (SQLite ORM "bee", not served): wraps a compiled
// android.database.sqlite.SQLiteStatement.
package com.alibaba.bee;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        mStatement.bindBlob(index, value);
    }

    public void execute() {
        mStatement.execute();
    }

    /** The new row id, or -1 when no row was inserted (e.g. skipped by OR IGNORE). */
    public long executeInsert() {
        return mStatement.executeInsert();
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void close() {
        mStatement.close();
    }
}
