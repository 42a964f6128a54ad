package ref.android.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IInterface;
import java.io.File;
import java.util.Map;

import ref.FieldRef;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.LoadedApk.
 */
public class LoadedApk {
    public static Class<?> TYPE = RefClass.load(LoadedApk.class, "android.app.LoadedApk");
    public static FieldRef<Application> mApplication;
    public static FieldRef<ApplicationInfo> mApplicationInfo;
    public static FieldRef<String> mDataDir;
    public static FieldRef<File> mDataDirFile;
    public static FieldRef<File> mDeviceProtectedDataDirFile;
    public static FieldRef<File> mCredentialProtectedDataDirFile;
    public static FieldRef<Object> mDisplayAdjustments;
    public static FieldRef<Map<Context, Map<BroadcastReceiver, ?>>> mReceivers;
    public static RefMethod<Application> makeApplication;

    /** Mirror of android.app.LoadedApk.ReceiverDispatcher. */
    public static class ReceiverDispatcher {
        public static Class<?> TYPE = RefClass.load(ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");
        public static RefMethod<IInterface> getIIntentReceiver;
        public static FieldRef<BroadcastReceiver> mReceiver;
    }
}
