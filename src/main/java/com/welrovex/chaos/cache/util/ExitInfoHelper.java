package com.welrovex.chaos.cache.util;

import java.lang.reflect.Field;

/** Reads and writes an object's fields (declared in its class or a superclass) by name. */
public class ExitInfoHelper {

    private final Object target;

    private ExitInfoHelper(Object target) {
        this.target = target;
    }

    public static ExitInfoHelper on(Object target) {
        return new ExitInfoHelper(target);
    }

    private Field field(String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object get(String name) {
        try {
            return field(name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ExitInfoHelper set(String name, Object value) {
        try {
            field(name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }
}
