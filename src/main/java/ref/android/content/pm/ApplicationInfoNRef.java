package ref.android.content.pm;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.ApplicationInfo.
 */
public class ApplicationInfoNRef {
    public static Class<?> TYPE = RefClass.load(ApplicationInfoNRef.class, "android.content.pm.ApplicationInfo");
    public static FieldRef<String> deviceEncryptedDataDir;
}
