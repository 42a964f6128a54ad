package ref.android.app;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.app.AppOpsManager.
 */
public class AppOpsManagerRef {
    public static Class<?> TYPE = RefClass.load(AppOpsManagerRef.class, "android.app.AppOpsManager");
    public static ReferenceHolder<Integer> OP_SYSTEM_ALERT_WINDOW;
    public static FieldRef<IInterface> mService;
}
