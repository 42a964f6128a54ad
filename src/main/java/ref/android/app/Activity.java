package ref.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.Activity.
 */
public class Activity {
    public static Class<?> TYPE = RefClass.load(Activity.class, "android.app.Activity");
    public static FieldRef<ActivityInfo> mActivityInfo;
    public static FieldRef<Boolean> mFinished;
    public static FieldRef<android.app.Activity> mParent;
    public static FieldRef<Integer> mResultCode;
    public static FieldRef<Intent> mResultData;
    public static FieldRef<Boolean> mResumed;
    public static FieldRef<IBinder> mToken;
}
