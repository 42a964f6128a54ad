package ref;

/** Read/write access to an instance field, whichever mirror class holds it. */
public interface FieldAccess<T> {
    T get(Object obj);

    void set(Object obj, T value);
}
