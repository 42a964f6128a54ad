package ref.android.os.storage;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.os.storage.StorageManager.
 */
public class StorageManager {
    public static Class<?> TYPE = RefClass.load(StorageManager.class, "android.os.storage.StorageManager");
    public static ReferenceHolder<IInterface> sStorageManager;
}
