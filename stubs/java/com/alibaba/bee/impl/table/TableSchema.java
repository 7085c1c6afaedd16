// Part of the stand-in for com.alibaba.bee (SQLite ORM "bee", not served): reads an entry class's @DBColumn fields
// (ordered by sort) and builds the SQL that creates its table and indexes. Index names are prefixed with the
// table name, since SQLite index names are global and one entry class may back many tables.
package com.alibaba.bee.impl.table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class TableSchema {
    private static final Map<Class<?>, List<Field>> sColumns = new ConcurrentHashMap<Class<?>, List<Field>>();

    private TableSchema() {
    }

    /** The @DBColumn fields of the class and its superclasses, by ascending sort. */
    public static List<Field> columns(Class<?> entry) {
        List<Field> fields = sColumns.get(entry);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = entry; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(DBColumn.class)) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            Collections.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) {
                    return Integer.compare(a.getAnnotation(DBColumn.class).sort(),
                            b.getAnnotation(DBColumn.class).sort());
                }
            });
            fields = Collections.unmodifiableList(fields);
            sColumns.put(entry, fields);
        }
        return fields;
    }

    public static List<String> createSql(Class<?> entry, String table) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, Map<Integer, String>> indexes = new LinkedHashMap<String, Map<Integer, String>>();
        for (Field f : columns(entry)) {
            DBColumn col = f.getAnnotation(DBColumn.class);
            sb.append(", ").append(col.name()).append(' ').append(sqlType(f.getType()));
            if (!col.nullable()) {
                sb.append(" NOT NULL");
            }
            if (col.defaultValue().length() > 0) {
                sb.append(" DEFAULT ").append(col.defaultValue());
            }
            addIndex(indexes, "", col.indexName(), col);
            addIndex(indexes, "UNIQUE ", col.uniqueIndexName(), col);
        }
        List<String> sql = new ArrayList<String>();
        sql.add(sb.append(')').toString());
        for (Map.Entry<String, Map<Integer, String>> e : indexes.entrySet()) {
            String[] kindAndName = e.getKey().split(" ", -1);
            boolean unique = kindAndName.length > 1;
            String name = kindAndName[kindAndName.length - 1];
            StringBuilder index = new StringBuilder("CREATE ").append(unique ? "UNIQUE " : "")
                    .append("INDEX IF NOT EXISTS ").append(table).append('_').append(name)
                    .append(" ON ").append(table).append('(');
            String sep = "";
            for (String column : e.getValue().values()) {
                index.append(sep).append(column);
                sep = ", ";
            }
            sql.add(index.append(')').toString());
        }
        return sql;
    }

    private static void addIndex(Map<String, Map<Integer, String>> indexes, String kind, String spec, DBColumn col) {
        if (spec.length() == 0) {
            return;
        }
        int colon = spec.indexOf(':');
        String name = colon < 0 ? spec : spec.substring(0, colon);
        int position = colon < 0 ? col.sort() : Integer.parseInt(spec.substring(colon + 1).trim());
        String key = kind + name;
        Map<Integer, String> columns = indexes.get(key);
        if (columns == null) {
            columns = new TreeMap<Integer, String>();
            indexes.put(key, columns);
        }
        columns.put(position, col.name());
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
