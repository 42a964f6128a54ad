package ref.android.app.servertransaction;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.ActivityThread (the client-record lookups used with client transactions).
 */
public class ActivityThreadCompat {
    public static Class<?> TYPE = RefClass.load(ActivityThreadCompat.class, "android.app.ActivityThread");
    public static RefMethod<Object> getActivityClient;
    public static RefMethod<Object> getLaunchingActivity;
}
