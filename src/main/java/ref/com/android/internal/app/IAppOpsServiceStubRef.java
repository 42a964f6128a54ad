package ref.com.android.internal.app;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of com.android.internal.app.IAppOpsService.Stub.
 */
public class IAppOpsServiceStubRef {
    public static Class<?> TYPE = RefClass.load(IAppOpsServiceStubRef.class, "com.android.internal.app.IAppOpsService$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
