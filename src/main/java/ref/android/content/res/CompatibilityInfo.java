package ref.android.content.res;

import ref.RefClass;
import ref.RefConstructor;

/**
 * Mirror of android.content.res.CompatibilityInfo.
 */
public class CompatibilityInfo {
    public static Class<?> TYPE = RefClass.load(CompatibilityInfo.class, "android.content.res.CompatibilityInfo");
    public static RefConstructor<Object> ctor;
}
