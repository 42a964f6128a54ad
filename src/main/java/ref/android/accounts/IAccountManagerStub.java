package ref.android.accounts;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.accounts.IAccountManager.Stub.
 */
public class IAccountManagerStub {
    public static Class<?> TYPE = RefClass.load(IAccountManagerStub.class, "android.accounts.IAccountManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
