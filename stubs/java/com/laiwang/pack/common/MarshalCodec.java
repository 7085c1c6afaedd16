// Part of the stand-in for com.laiwang.pack (IM connection library, not served): the codec between models and their
// wire form. A Marshal model becomes a map of @FieldId ids to encoded values (null fields left out), lists and maps
// are encoded element by element, byte arrays are copied; decoding rebuilds values of a given Type through
// Marshal.decode. Client and stand-in server exchange only these copies.
package com.laiwang.pack.common;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MarshalCodec {
    private MarshalCodec() {
    }

    public static Object encode(Object value) {
        if (value instanceof Marshal) {
            Map<Integer, Object> fields = new LinkedHashMap<Integer, Object>();
            for (Field f : value.getClass().getFields()) {
                FieldId id = f.getAnnotation(FieldId.class);
                if (id == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    v = f.get(value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (v != null) {
                    fields.put(id.value(), encode(v));
                }
            }
            return fields;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Collection<?>) value) {
                list.add(encode(o));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(encode(e.getKey()), encode(e.getValue()));
            }
            return map;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object decode(Object raw, Type type) {
        if (raw == null) {
            return null;
        }
        Class<?> cls = rawClass(type);
        if (cls == Void.class || cls == void.class) {
            return null;
        }
        if (Marshal.class.isAssignableFrom(cls)) {
            Marshal model = newModel(cls);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                int id = ((Number) e.getKey()).intValue();
                Field f = field(cls, id);
                if (f != null) {
                    model.decode(id, decode(e.getValue(), f.getGenericType()));
                }
            }
            return model;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type element = typeArgument(type, 0);
            Collection<Object> out = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<Object>()
                    : new ArrayList<Object>();
            for (Object o : (Collection<?>) raw) {
                out.add(decode(o, element));
            }
            return out;
        }
        if (Map.class.isAssignableFrom(cls)) {
            Type key = typeArgument(type, 0);
            Type value = typeArgument(type, 1);
            Map<Object, Object> out = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                out.put(decode(e.getKey(), key), decode(e.getValue(), value));
            }
            return out;
        }
        if (cls == Object.class || cls == byte[].class) {
            return encode(raw);
        }
        if (cls.isEnum()) {
            return Enum.valueOf((Class<Enum>) cls, (String) raw);
        }
        if (cls == Long.class || cls == long.class) {
            return ((Number) raw).longValue();
        }
        if (cls == Integer.class || cls == int.class) {
            return ((Number) raw).intValue();
        }
        if (cls == Short.class || cls == short.class) {
            return ((Number) raw).shortValue();
        }
        if (cls == Byte.class || cls == byte.class) {
            return ((Number) raw).byteValue();
        }
        if (cls == Double.class || cls == double.class) {
            return ((Number) raw).doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return ((Number) raw).floatValue();
        }
        return cls.cast(raw);
    }

    private static Marshal newModel(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return (Marshal) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }

    private static Field field(Class<?> cls, int id) {
        for (Field f : cls.getFields()) {
            FieldId fieldId = f.getAnnotation(FieldId.class);
            if (fieldId != null && fieldId.value() == id) {
                return f;
            }
        }
        return null;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index]
                : Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0)
                    .getClass();
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }
}
