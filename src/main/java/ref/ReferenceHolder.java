package ref;

import java.lang.reflect.Field;

/** Mirror of a static field. */
public class ReferenceHolder<T> {
    private final Field field;

    ReferenceHolder(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field.get(null);
        } catch (IllegalAccessException e) {
            throw RefClass.unchecked(e);
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (IllegalAccessException e) {
            throw RefClass.unchecked(e);
        }
    }
}
