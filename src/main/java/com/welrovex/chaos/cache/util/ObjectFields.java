package com.welrovex.chaos.cache.util;

import java.lang.reflect.Field;

/** Reads and writes an object's fields (declared in its class or a superclass) by name. */
public class ObjectFields {

    private final Object target;

    private ObjectFields(Object target) {
        this.target = target;
    }

    public static ObjectFields on(Object target) {
        return new ObjectFields(target);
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

    public ObjectFields set(String name, Object value) {
        try {
            field(name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }
}
