package ref.android.accounts;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.accounts.AccountManager.
 */
public class AccountServiceRef {
    public static Class<?> TYPE = RefClass.load(AccountServiceRef.class, "android.accounts.AccountManager");
    public static FieldRef<IInterface> mService;
}
