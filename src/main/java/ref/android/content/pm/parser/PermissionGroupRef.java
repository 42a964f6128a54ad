package ref.android.content.pm.parser;

import android.content.pm.PermissionGroupInfo;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.PermissionGroup.
 */
public class PermissionGroupRef {
    public static Class<?> TYPE = RefClass.load(PermissionGroupRef.class, "android.content.pm.PackageParser$PermissionGroup");
    public static FieldRef<PermissionGroupInfo> info;
}
