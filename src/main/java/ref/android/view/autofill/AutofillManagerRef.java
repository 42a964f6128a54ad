package ref.android.view.autofill;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.view.autofill.AutofillManager.
 */
public class AutofillManagerRef {
    public static Class<?> TYPE = RefClass.load(AutofillManagerRef.class, "android.view.autofill.AutofillManager");
    public static ReferenceHolder<Integer> RESULT_CODE_NOT_SERVICE;
    public static FieldRef<IInterface> mService;
}
