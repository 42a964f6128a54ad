package ref;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds a mirror class: every static FieldRef / ReferenceHolder / RefMethod / StaticMethodRef /
 * RefConstructor field of the mirror is set to the member of the same name of the real class
 * (a field named "ctor" to its constructors). Members the running platform lacks stay null.
 */
public final class RefClass {

    private RefClass() {
    }

    /** Returns the real class, or null (and binds nothing) when this platform has no such class. */
    public static Class<?> load(Class<?> mirror, String className) {
        Class<?> real;
        try {
            real = Class.forName(className, false, mirror.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
        for (Field f : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() == Class.class) {
                continue;
            }
            try {
                Object member = bind(real, f);
                if (member != null) {
                    f.setAccessible(true);
                    f.set(null, member);
                }
            } catch (Throwable ignored) {
            }
        }
        return real;
    }

    private static Object bind(Class<?> real, Field f) throws Exception {
        Class<?> kind = f.getType();
        String name = f.getName();
        Params params = f.getAnnotation(Params.class);
        Class<?>[] types = params == null ? null : classes(real.getClassLoader(), params.value());
        if (kind == FieldRef.class || kind == ReferenceHolder.class) {
            boolean wantStatic = kind == ReferenceHolder.class;
            for (Class<?> c = real; c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    if (Modifier.isStatic(field.getModifiers()) != wantStatic) {
                        return null;
                    }
                    field.setAccessible(true);
                    return wantStatic ? new ReferenceHolder<Object>(field) : new FieldRef<Object>(field);
                } catch (NoSuchFieldException ignored) {
                }
            }
            return null;
        }
        if (kind == RefConstructor.class) {
            List<Constructor<?>> found = new ArrayList<>();
            for (Constructor<?> c : real.getDeclaredConstructors()) {
                if (types == null || sameTypes(c.getParameterTypes(), types)) {
                    c.setAccessible(true);
                    found.add(c);
                }
            }
            return found.isEmpty() ? null : new RefConstructor<Object>(found);
        }
        boolean wantStatic = kind == StaticMethodRef.class;
        if (!wantStatic && kind != RefMethod.class) {
            return null;
        }
        List<Method> found = new ArrayList<>();
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == wantStatic && !m.isBridge()
                        && (types == null || sameTypes(m.getParameterTypes(), types))) {
                    m.setAccessible(true);
                    found.add(m);
                }
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        return wantStatic ? new StaticMethodRef<Object>(found) : new RefMethod<Object>(found);
    }

    private static boolean sameTypes(Class<?>[] a, Class<?>[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static Class<?>[] classes(ClassLoader loader, String[] names) throws ClassNotFoundException {
        Class<?>[] out = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = primitive(names[i]);
            if (out[i] == null) {
                out[i] = Class.forName(names[i], false, loader);
            }
        }
        return out;
    }

    private static Class<?> primitive(String name) {
        switch (name) {
            case "int": return int.class;
            case "long": return long.class;
            case "boolean": return boolean.class;
            case "float": return float.class;
            case "double": return double.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "char": return char.class;
            default: return null;
        }
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        return Character.class;
    }

    /** Picks, among the bound overloads, the first whose parameters accept the given arguments. */
    static <M extends Member> M select(List<M> members, Object[] args) {
        if (members.size() == 1) {
            return members.get(0);
        }
        int count = args == null ? 0 : args.length;
        for (M m : members) {
            Class<?>[] p = m instanceof Method ? ((Method) m).getParameterTypes()
                    : ((Constructor<?>) m).getParameterTypes();
            if (p.length != count) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < count && ok; i++) {
                ok = args[i] == null ? !p[i].isPrimitive() : wrap(p[i]).isInstance(args[i]);
            }
            if (ok) {
                return m;
            }
        }
        throw new IllegalArgumentException("no " + members.get(0).getName() + " overload takes " + count + " such arguments");
    }

    /** Unchecked form of a reflective failure: the target's own unchecked throwable as it is. */
    static RuntimeException unchecked(Throwable e) {
        if (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}
