// Stand-in for com.alibaba.bee.DatabaseUtils (SQLite ORM "bee", not served): column lists and insert SQL built
// from an entry class; columns are _id, then the @DBColumn names by sort.
package com.alibaba.bee;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.TableSchema;

import java.lang.reflect.Field;
import java.util.List;

public final class DatabaseUtils {
    private static final String[] CONFLICT = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private DatabaseUtils() {
    }

    public static String[] getColumnNames(Class<?> entry) {
        List<Field> columns = TableSchema.columns(entry);
        String[] names = new String[columns.size() + 1];
        names[0] = "_id";
        for (int i = 0; i < columns.size(); i++) {
            names[i + 1] = columns.get(i).getAnnotation(DBColumn.class).name();
        }
        return names;
    }

    /** INSERT [OR algorithm] INTO table (columns without _id) VALUES (?, ...), bound by BaseTableEntry.bindArgs. */
    public static String getInsertWithOnConflict(Class<?> entry, String table, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT[conflictAlgorithm]).append(" INTO ")
                .append(table).append(" (");
        StringBuilder values = new StringBuilder(") VALUES (");
        String sep = "";
        for (Field f : TableSchema.columns(entry)) {
            sql.append(sep).append(f.getAnnotation(DBColumn.class).name());
            values.append(sep).append('?');
            sep = ", ";
        }
        return sql.append(values).append(')').toString();
    }

    public static String getReplaceStatement(Class<?> entry, String table) {
        return getInsertWithOnConflict(entry, table, 5);
    }
}
