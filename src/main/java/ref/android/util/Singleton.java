package ref.android.util;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.util.Singleton.
 */
public class Singleton {
    public static Class<?> TYPE = RefClass.load(Singleton.class, "android.util.Singleton");
    public static FieldRef<Object> mInstance;
}
