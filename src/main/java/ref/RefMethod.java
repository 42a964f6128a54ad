package ref;

import java.lang.reflect.Method;
import java.util.List;

/** Mirror of an instance method (all overloads of its name unless {@link Params} picks one). */
public class RefMethod<T> {
    private final List<Method> methods;

    RefMethod(List<Method> methods) {
        this.methods = methods;
    }

    /** Calls the method; a checked exception of the target comes back wrapped in a RuntimeException. */
    public T invoke(Object receiver, Object... args) {
        try {
            return invokeThrowable(receiver, args);
        } catch (Throwable e) {
            throw RefClass.unchecked(e);
        }
    }

    /** Calls the method and lets the target's own exception through. */
    @SuppressWarnings("unchecked")
    public T invokeThrowable(Object receiver, Object... args) throws Throwable {
        try {
            return (T) RefClass.select(methods, args).invoke(receiver, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
