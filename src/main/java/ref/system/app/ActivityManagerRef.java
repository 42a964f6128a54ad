package ref.system.app;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.ActivityManager.
 */
public class ActivityManagerRef {
    public static Class<?> TYPE = RefClass.load(ActivityManagerRef.class, "android.app.ActivityManager");
    public static RefMethod<Void> removeTask;
}
