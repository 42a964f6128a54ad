package ref.android.os;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.os.StrictMode.
 */
public class StrictMode {
    public static Class<?> TYPE = RefClass.load(StrictMode.class, "android.os.StrictMode");
    public static ReferenceHolder<Integer> sVmPolicyMask;
}
