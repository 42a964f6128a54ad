package ref;

import java.lang.reflect.Constructor;
import java.util.List;

/** Mirror of the constructors of a class (the mirror field named "ctor"). */
public class RefConstructor<T> {
    private final List<Constructor<?>> constructors;

    RefConstructor(List<Constructor<?>> constructors) {
        this.constructors = constructors;
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) RefClass.select(constructors, args).newInstance(args);
        } catch (Throwable e) {
            throw RefClass.unchecked(e);
        }
    }
}
