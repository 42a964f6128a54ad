package ref.android.app;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.ApplicationPackageManager.
 */
public class ApplicationPackageManager {
    public static Class<?> TYPE = RefClass.load(ApplicationPackageManager.class, "android.app.ApplicationPackageManager");
    public static FieldRef<Object> mPM;
    public static FieldRef<Object> mPermissionManager;
}
