package ref.android.net;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.net.TetheringManager.
 */
public class TetheringManager {
    public static Class<?> TYPE = RefClass.load(TetheringManager.class, "android.net.TetheringManager");
    public static ReferenceHolder<Integer> TETHER_ERROR_NO_ERROR;
}
