package ref;

import java.lang.reflect.Field;

/** Mirror of an instance field. */
public class FieldRef<T> implements FieldAccess<T> {
    private final Field field;

    FieldRef(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object obj) {
        try {
            return (T) field.get(obj);
        } catch (IllegalAccessException e) {
            throw RefClass.unchecked(e);
        }
    }

    public void set(Object obj, T value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw RefClass.unchecked(e);
        }
    }
}
