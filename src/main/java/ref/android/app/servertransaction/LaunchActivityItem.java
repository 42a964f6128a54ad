package ref.android.app.servertransaction;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import ref.FieldRef;
import ref.Params;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.servertransaction.LaunchActivityItem.
 */
public class LaunchActivityItem {
    public static Class<?> TYPE = RefClass.load(LaunchActivityItem.class, "android.app.servertransaction.LaunchActivityItem");
    public static FieldRef<IBinder> mActivityToken;
    public static FieldRef<Object> mCompatInfo;
    public static FieldRef<ActivityInfo> mInfo;
    public static FieldRef<Intent> mIntent;
    @Params({"android.app.ClientTransactionHandler", "android.os.IBinder"})
    public static RefMethod<Void> preExecute;
}
