package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.usage.IUsageStatsManager.Stub (the stub lives in android.app.usage).
 */
public class UsageStatsManagerStub {
    public static Class<?> TYPE = RefClass.load(UsageStatsManagerStub.class, "android.app.usage.IUsageStatsManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
