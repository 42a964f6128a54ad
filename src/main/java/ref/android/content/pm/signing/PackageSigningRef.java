package ref.android.content.pm.signing;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.Package.
 */
public class PackageSigningRef {
    public static Class<?> TYPE = RefClass.load(PackageSigningRef.class, "android.content.pm.PackageParser$Package");
    public static FieldRef<Object> mSigningDetails;
}
