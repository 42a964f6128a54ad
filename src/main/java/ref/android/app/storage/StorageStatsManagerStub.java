package ref.android.app.storage;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.usage.IStorageStatsManager.Stub (the stub lives in android.app.usage).
 */
public class StorageStatsManagerStub {
    public static Class<?> TYPE = RefClass.load(StorageStatsManagerStub.class, "android.app.usage.IStorageStatsManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
