package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ActivityTaskManager.
 */
public class ActivityTaskManager {
    public static Class<?> TYPE = RefClass.load(ActivityTaskManager.class, "android.app.ActivityTaskManager");
    public static ReferenceHolder<Object> IActivityTaskManagerSingleton;
    public static StaticMethodRef<IInterface> getService;
}
