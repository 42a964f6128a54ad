package ref.android.app.slice;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.slice.ISliceManager.Stub.
 */
public class SliceManagerStub {
    public static Class<?> TYPE = RefClass.load(SliceManagerStub.class, "android.app.slice.ISliceManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
