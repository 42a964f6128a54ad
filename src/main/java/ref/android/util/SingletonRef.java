package ref.android.util;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.util.Singleton.
 */
public class SingletonRef {
    public static Class<?> TYPE = RefClass.load(SingletonRef.class, "android.util.Singleton");
    public static FieldRef<Object> mInstance;
}
