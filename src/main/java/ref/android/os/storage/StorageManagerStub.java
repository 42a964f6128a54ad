package ref.android.os.storage;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.os.storage.IStorageManager.Stub.
 */
public class StorageManagerStub {
    public static Class<?> TYPE = RefClass.load(StorageManagerStub.class, "android.os.storage.IStorageManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
