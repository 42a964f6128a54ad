package ref.android.app.role;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.role.IRoleManager.Stub.
 */
public class RoleManagerStub {
    public static Class<?> TYPE = RefClass.load(RoleManagerStub.class, "android.app.role.IRoleManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
