package ref.android.app;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

/**
 * Mirror of android.app.IActivityManager.
 */
public class IActivityManager {
    public static Class<?> TYPE = RefClass.load(IActivityManager.class, "android.app.IActivityManager");
    public static RefMethod<Integer> getTaskForActivity;
    public static RefMethod<Void> setRequestedOrientation;

    /** Mirror of android.app.IActivityManager.ContentProviderHolder. */
    public static class ProviderHolder {
        public static Class<?> TYPE = RefClass.load(ProviderHolder.class, "android.app.IActivityManager$ContentProviderHolder");
        public static FieldRef<ProviderInfo> info;
        public static FieldRef<IInterface> provider;
        public static FieldRef<Boolean> noReleaseNeeded;
        public static RefConstructor<Object> ctor;
    }
}
