package ref.android.os.mount;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.os.storage.IMountService.Stub (the storage service stub before O).
 */
public class MountServiceStub {
    public static Class<?> TYPE = RefClass.load(MountServiceStub.class, "android.os.storage.IMountService$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
