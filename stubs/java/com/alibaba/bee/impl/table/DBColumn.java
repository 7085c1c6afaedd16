// Stand-in for com.alibaba.bee.impl.table.DBColumn (SQLite ORM "bee", not served): a column of an entry. sort gives
// its place after _id; indexName/uniqueIndexName take "name:position" and columns sharing a name form one index.
package com.alibaba.bee.impl.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {
    String name();

    int sort();

    boolean nullable() default true;

    String defaultValue() default "";

    String indexName() default "";

    String uniqueIndexName() default "";
}
