// Stand-in for com.laiwang.pack.common.CastFactory (IM connection library, not served): "p" turns wire data
// (MarshalCodec's form) into a value of the given Type.
package com.laiwang.pack.common;

import java.lang.reflect.Type;

public final class CastFactory {
    public interface Cast {
        Object cast(Object raw, Type type);
    }

    private static final Cast PACK = new Cast() {
        @Override
        public Object cast(Object raw, Type type) {
            return MarshalCodec.decode(raw, type);
        }
    };

    private CastFactory() {
    }

    public static Cast getCast(String name) {
        if ("p".equals(name)) {
            return PACK;
        }
        throw new IllegalArgumentException("no cast " + name);
    }
}
