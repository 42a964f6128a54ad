package ref.android.sec.service;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.sec.service.IPersistentDataBlockService.Stub (Samsung only).
 */
public class PersistentDataBlockServiceStub {
    public static Class<?> TYPE = RefClass.load(PersistentDataBlockServiceStub.class, "android.sec.service.IPersistentDataBlockService$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
