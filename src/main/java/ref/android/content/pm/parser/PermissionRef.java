package ref.android.content.pm.parser;

import android.content.pm.PermissionInfo;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.Permission.
 */
public class PermissionRef {
    public static Class<?> TYPE = RefClass.load(PermissionRef.class, "android.content.pm.PackageParser$Permission");
    public static FieldRef<PermissionInfo> info;
}
