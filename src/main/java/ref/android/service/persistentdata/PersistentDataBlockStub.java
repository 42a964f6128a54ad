package ref.android.service.persistentdata;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.service.persistentdata.IPersistentDataBlockService.Stub.
 */
public class PersistentDataBlockStub {
    public static Class<?> TYPE = RefClass.load(PersistentDataBlockStub.class, "android.service.persistentdata.IPersistentDataBlockService$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
