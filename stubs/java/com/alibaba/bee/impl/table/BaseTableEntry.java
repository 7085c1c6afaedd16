// Stand-in for com.alibaba.bee.impl.table.BaseTableEntry (SQLite ORM "bee", not served): a row object whose
// @DBColumn fields are bound to a statement (parameters 1..N, _id left out) and filled from a cursor by name.
package com.alibaba.bee.impl.table;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseTableEntry {

    public void bindArgs(SQLiteStatement statement) {
        List<Field> columns = TableSchema.columns(getClass());
        for (int i = 0; i < columns.size(); i++) {
            Object value = get(columns.get(i));
            int index = i + 1;
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof String) {
                statement.bindString(index, (String) value);
            } else if (value instanceof byte[]) {
                statement.bindBlob(index, (byte[]) value);
            } else if (value instanceof Boolean) {
                statement.bindLong(index, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                statement.bindDouble(index, ((Number) value).doubleValue());
            } else {
                statement.bindLong(index, ((Number) value).longValue());
            }
        }
    }

    public void fillWithCursor(Cursor cursor) {
        for (Field f : TableSchema.columns(getClass())) {
            int index = cursor.getColumnIndex(f.getAnnotation(DBColumn.class).name());
            if (index < 0) {
                continue;
            }
            Class<?> type = f.getType();
            Object value;
            if (cursor.isNull(index) && !type.isPrimitive()) {
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == byte[].class) {
                value = cursor.getBlob(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getLong(index) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else {
                value = (byte) cursor.getInt(index);
            }
            try {
                f.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Object get(Field f) {
        try {
            return f.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
