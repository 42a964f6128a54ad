package ref.com.android.internal.net;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of com.android.internal.net.VpnConfig.
 */
public class VpnConfig {
    public static Class<?> TYPE = RefClass.load(VpnConfig.class, "com.android.internal.net.VpnConfig");
    public static FieldRef<String> user;
}
