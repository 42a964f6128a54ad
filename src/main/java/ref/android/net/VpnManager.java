package ref.android.net;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.net.VpnManager.
 */
public class VpnManager {
    public static Class<?> TYPE = RefClass.load(VpnManager.class, "android.net.VpnManager");
    public static FieldRef<IInterface> mService;
}
