package ref.system.app;

import ref.RefClass;
import ref.RefMethod;
import ref.ReferenceHolder;

/**
 * Mirror of android.app.ActivityManager.
 */
public class ActivityManagerRef {
    public static Class<?> TYPE = RefClass.load(ActivityManagerRef.class, "android.app.ActivityManager");
    public static ReferenceHolder<Object> IActivityManagerSingleton;
    public static RefMethod<Void> removeTask;
}
