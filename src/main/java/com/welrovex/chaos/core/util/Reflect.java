package com.welrovex.chaos.core.util;

import java.lang.reflect.Field;

/** Field access by name on an object, or on a class for static fields. */
public class Reflect {

    private final Class<?> clazz;
    private final Object target;

    private Reflect(Class<?> clazz, Object target) {
        this.clazz = clazz;
        this.target = target;
    }

    public static Reflect onObject(Object target) {
        return new Reflect(target.getClass(), target);
    }

    public static Reflect onClass(Class<?> clazz) {
        return new Reflect(clazz, null);
    }

    public static Reflect onClassName(String name, ClassLoader loader) {
        try {
            return onClass(Class.forName(name, true, loader));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The field's value, throwing when it can't be read. */
    public Object readField(String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException(new NoSuchFieldException(name));
    }

    /** The field's value, or null when it can't be read. */
    public Object getField(String name) {
        try {
            return readField(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
