package ref.com.android.internal.app;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of com.android.internal.app.IBatteryStats.Stub.
 */
public class IBatteryStatsStubRef {
    public static Class<?> TYPE = RefClass.load(IBatteryStatsStubRef.class, "com.android.internal.app.IBatteryStats$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
