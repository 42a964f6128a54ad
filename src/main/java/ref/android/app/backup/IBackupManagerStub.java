package ref.android.app.backup;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.backup.IBackupManager.Stub.
 */
public class IBackupManagerStub {
    public static Class<?> TYPE = RefClass.load(IBackupManagerStub.class, "android.app.backup.IBackupManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
