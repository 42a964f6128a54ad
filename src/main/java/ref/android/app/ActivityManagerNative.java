package ref.android.app;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ActivityManagerNative.
 */
public class ActivityManagerNative {
    public static Class<?> TYPE = RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");
    /** Pre-O home of the activity manager's Singleton. */
    public static ReferenceHolder<Object> gDefault;
    public static StaticMethodRef<Object> getDefault;
}
