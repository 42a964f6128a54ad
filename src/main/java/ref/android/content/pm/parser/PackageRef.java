package ref.android.content.pm.parser;

import android.content.pm.Signature;
import java.util.List;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.Package.
 */
public class PackageRef {
    public static Class<?> TYPE = RefClass.load(PackageRef.class, "android.content.pm.PackageParser$Package");
    public static FieldRef<List> activities;
    public static FieldRef<Signature[]> mSignatures;
    public static FieldRef<List> permissionGroups;
    public static FieldRef<List> permissions;
    public static FieldRef<List> providers;
    public static FieldRef<List> receivers;
    public static FieldRef<List<String>> requestedPermissions;
    public static FieldRef<List> services;
}
