package ref.android.permission;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.permission.IPermissionManager.Stub.
 */
public class PermissionManagerStub {
    public static Class<?> TYPE = RefClass.load(PermissionManagerStub.class, "android.permission.IPermissionManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
