package ref.android.content.pm;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.ApplicationInfo.
 */
public class ApplicationInfoL {
    public static Class<?> TYPE = RefClass.load(ApplicationInfoL.class, "android.content.pm.ApplicationInfo");
    public static FieldRef<String> primaryCpuAbi;
}
