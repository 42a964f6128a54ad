package ref.android.app.admin;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.admin.IDevicePolicyManager.Stub.
 */
public class IDevicePolicyManagerStub {
    public static Class<?> TYPE = RefClass.load(IDevicePolicyManagerStub.class, "android.app.admin.IDevicePolicyManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
