package ref.android.app.admin;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.admin.DevicePolicyManager.
 */
public class DevicePolicyManager {
    public static Class<?> TYPE = RefClass.load(DevicePolicyManager.class, "android.app.admin.DevicePolicyManager");
    public static FieldRef<IInterface> mService;
}
