package ref.android.app;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ActivityManagerNative.
 */
public class ActivityManagerNative {
    public static Class<?> TYPE = RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");
    public static StaticMethodRef<Object> getDefault;
}
