package ref.android.os;

import ref.FieldRef;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.os.Bundle.
 */
public class BundleRef {
    public static Class<?> TYPE = RefClass.load(BundleRef.class, "android.os.Bundle");
    public static FieldRef<Boolean> mAllowFds;
    public static RefMethod<Void> setDefusable;
}
