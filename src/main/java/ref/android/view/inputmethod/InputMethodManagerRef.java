package ref.android.view.inputmethod;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.view.inputmethod.InputMethodManager.
 */
public class InputMethodManagerRef {
    public static Class<?> TYPE = RefClass.load(InputMethodManagerRef.class, "android.view.inputmethod.InputMethodManager");
    public static FieldRef<IInterface> mService;
}
