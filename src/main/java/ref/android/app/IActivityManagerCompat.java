package ref.android.app;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.IActivityManager (finishActivity, which moved out of IActivityManager in S).
 */
public class IActivityManagerCompat {
    public static Class<?> TYPE = RefClass.load(IActivityManagerCompat.class, "android.app.IActivityManager");
    public static RefMethod<Boolean> finishActivity;
}
