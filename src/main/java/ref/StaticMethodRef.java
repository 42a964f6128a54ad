package ref;

import java.lang.reflect.Method;
import java.util.List;

/** Mirror of a static method (all overloads of its name unless {@link Params} picks one). */
public class StaticMethodRef<T> {
    private final List<Method> methods;

    StaticMethodRef(List<Method> methods) {
        this.methods = methods;
    }

    /** Calls the method; a checked exception of the target comes back wrapped in a RuntimeException. */
    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        try {
            return (T) RefClass.select(methods, args).invoke(null, args);
        } catch (Throwable e) {
            throw RefClass.unchecked(e);
        }
    }
}
