package ref.android.permission;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.permission.PermissionManager.
 */
public class PermissionManager {
    public static Class<?> TYPE = RefClass.load(PermissionManager.class, "android.permission.PermissionManager");
    public static StaticMethodRef<Void> disablePermissionCache;
}
