package ref.android.content.pm.signing;

import android.content.pm.Signature;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.SigningDetails.
 */
public class SigningDetailsRef {
    public static Class<?> TYPE = RefClass.load(SigningDetailsRef.class, "android.content.pm.PackageParser$SigningDetails");
    public static FieldRef<Signature[]> signatures;
}
