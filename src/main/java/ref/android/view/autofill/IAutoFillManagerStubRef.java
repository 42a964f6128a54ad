package ref.android.view.autofill;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.view.autofill.IAutoFillManager.Stub.
 */
public class IAutoFillManagerStubRef {
    public static Class<?> TYPE = RefClass.load(IAutoFillManagerStubRef.class, "android.view.autofill.IAutoFillManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
