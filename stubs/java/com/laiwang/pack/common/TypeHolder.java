// Stand-in for com.laiwang.pack.common.TypeHolder (IM connection library, not served): an anonymous subclass
// captures a generic type.
package com.laiwang.pack.common;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeHolder<T> {
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
