package ref.android.os.health;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.os.health.SystemHealthManager.
 */
public class SystemHealthManagerRef {
    public static Class<?> TYPE = RefClass.load(SystemHealthManagerRef.class, "android.os.health.SystemHealthManager");
    public static FieldRef<IInterface> mBatteryStats;
}
