package ref.android.view.inputmethod;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.view.inputmethod.IInputMethodManagerGlobalInvoker.
 */
public class InputMethodGlobalRef {
    public static Class<?> TYPE = RefClass.load(InputMethodGlobalRef.class, "android.view.inputmethod.IInputMethodManagerGlobalInvoker");
    public static ReferenceHolder<IInterface> sServiceCache;
}
