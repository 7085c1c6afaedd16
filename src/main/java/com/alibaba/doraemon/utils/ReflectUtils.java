/*
 * Reads and writes fields by name through reflection, private ones included, searching up the
 * class chain.
 */
package com.alibaba.doraemon.utils;

import java.lang.reflect.Field;

public class ReflectUtils {

    public static Object getProperty(Object owner, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // owner must not be null, since its runtime class starts the search; a missing field
        // throws NoSuchFieldException.
        return findField(owner.getClass(), fieldName).get(owner);
    }

    public static void setProperty(Object owner, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        findField(owner.getClass(), fieldName).set(owner, value);
    }

    /**
     * Looks in the class and then its superclasses; the field is made accessible, final instance
     * fields included.
     */
    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a same-named one in a
        // superclass.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // Reached only when no class up to Object declares the name.
        throw new NoSuchFieldException(fieldName);
    }
}
