package ref.android.net;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.net.INetworkStatsService.Stub.
 */
public class INetworkStatsServiceStub {
    public static Class<?> TYPE = RefClass.load(INetworkStatsServiceStub.class, "android.net.INetworkStatsService$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
