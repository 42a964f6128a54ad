package ref.android.app;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import ref.FieldRef;
import ref.Params;
import ref.RefClass;
import ref.RefMethod;
import ref.ReferenceHolder;

/**
 * Mirror of android.app.ActivityThread.
 */
public class ActivityThread {
    public static Class<?> TYPE = RefClass.load(ActivityThread.class, "android.app.ActivityThread");
    public static RefMethod<Object> getPackageInfoNoCheck;
    @Params({"android.os.IBinder", "java.util.List"})
    public static RefMethod<Void> handleNewIntent;
    public static RefMethod<Object> installProvider;
    public static FieldRef<Map<IBinder, Object>> mActivities;
    public static FieldRef<List<Application>> mAllApplications;
    public static FieldRef<Object> mBoundApplication;
    public static FieldRef<Handler> mH;
    public static FieldRef<Application> mInitialApplication;
    public static FieldRef<Instrumentation> mInstrumentation;
    public static FieldRef<Map<String, WeakReference<?>>> mPackages;
    public static FieldRef<Map<Object, Object>> mProviderMap;
    @Params({"android.os.IBinder", "java.util.List"})
    public static RefMethod<Void> performNewIntents;
    public static ReferenceHolder<Object> sPackageManager;
    public static ReferenceHolder<Object> sPermissionManager;
    public static RefMethod<Void> sendActivityResult;

    /** Mirror of android.app.ActivityThread.ActivityClientRecord. */
    public static class ActivityClientRecord {
        public static Class<?> TYPE = RefClass.load(ActivityClientRecord.class, "android.app.ActivityThread$ActivityClientRecord");
        public static FieldRef<android.app.Activity> activity;
        public static FieldRef<ActivityInfo> activityInfo;
        public static FieldRef<Intent> intent;
        public static FieldRef<Object> packageInfo;
        public static FieldRef<IBinder> token;
    }

    /** Mirror of android.app.ActivityThread.AppBindData. */
    public static class AppBindData {
        public static Class<?> TYPE = RefClass.load(AppBindData.class, "android.app.ActivityThread$AppBindData");
        public static FieldRef<ApplicationInfo> appInfo;
        public static FieldRef<Object> info;
        public static FieldRef<String> processName;
        public static FieldRef<List<ProviderInfo>> providers;
    }

    /** Mirror of android.app.ActivityThread.CreateServiceData. */
    public static class CreateServiceData {
        public static Class<?> TYPE = RefClass.load(CreateServiceData.class, "android.app.ActivityThread$CreateServiceData");
        public static FieldRef<ServiceInfo> info;
    }

    /** Mirror of android.app.ActivityThread.H. */
    public static class H {
        public static Class<?> TYPE = RefClass.load(H.class, "android.app.ActivityThread$H");
        public static ReferenceHolder<Integer> BIND_SERVICE;
        public static ReferenceHolder<Integer> CREATE_SERVICE;
        public static ReferenceHolder<Integer> EXECUTE_TRANSACTION;
        public static ReferenceHolder<Integer> LAUNCH_ACTIVITY;
        public static ReferenceHolder<Integer> RELAUNCH_ACTIVITY;
    }

    /** Mirror of android.app.ActivityThread.ProviderClientRecord. */
    public static class ProviderClientRecord {
        public static Class<?> TYPE = RefClass.load(ProviderClientRecord.class, "android.app.ActivityThread$ProviderClientRecord");
        public static FieldRef<Object> mHolder;
        public static FieldRef<Object> mProvider;
    }
}
