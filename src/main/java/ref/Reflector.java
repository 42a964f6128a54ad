package ref;

import java.lang.reflect.Field;

/** Name-based field access on one object, for classes that have no mirror. */
public final class Reflector {
    private final Object target;

    private Reflector(Object target) {
        this.target = target;
    }

    public static Reflector on(Object target) {
        return new Reflector(target);
    }

    /** Sets the named field (declared on the object's class or a superclass); false if that fails. */
    public boolean safeSet(String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return true;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }
}
