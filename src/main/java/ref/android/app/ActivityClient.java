package ref.android.app;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ActivityClient.
 */
public class ActivityClient {
    public static Class<?> TYPE = RefClass.load(ActivityClient.class, "android.app.ActivityClient");
    public static ReferenceHolder<Object> INTERFACE_SINGLETON;
    public static StaticMethodRef<IInterface> getActivityClientController;
    public static StaticMethodRef<Object> getInstance;

    /** Mirror of android.app.ActivityClient.ActivityClientControllerSingleton. */
    public static class ActivityClientControllerSingleton {
        public static Class<?> TYPE = RefClass.load(ActivityClientControllerSingleton.class, "android.app.ActivityClient$ActivityClientControllerSingleton");
        public static FieldRef<Object> mKnownInstance;
    }
}
