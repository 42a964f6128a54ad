package ref.android.view;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.view.IWindowManager.Stub.
 */
public class WindowManagerStub {
    public static Class<?> TYPE = RefClass.load(WindowManagerStub.class, "android.view.IWindowManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
