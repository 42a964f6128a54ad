package ref.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.IBinder;
import java.util.Map;

import ref.FieldRef;
import ref.RefClass;
import ref.RefMethod;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ActivityThread.
 */
public class ActivityThreadRef {
    public static Class<?> TYPE = RefClass.load(ActivityThreadRef.class, "android.app.ActivityThread");
    public static StaticMethodRef<Object> currentActivityThread;
    public static RefMethod<String> getProcessName;
    public static FieldRef<Map<IBinder, Object>> mActivities;
    public static FieldRef<Application> mInitialApplication;

    /** Mirror of android.app.ActivityThread.ActivityClientRecord. */
    public static class ActivityClientRecordRef {
        public static Class<?> TYPE = RefClass.load(ActivityClientRecordRef.class, "android.app.ActivityThread$ActivityClientRecord");
        public static FieldRef<Activity> activity;
    }
}
