package ref.android.net;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.net.IConnectivityManager.Stub.
 */
public class IConnectivityManagerStub {
    public static Class<?> TYPE = RefClass.load(IConnectivityManagerStub.class, "android.net.IConnectivityManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
