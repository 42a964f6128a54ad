package ref.android.widget;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.widget.Toast.
 */
public class ToastRef {
    public static Class<?> TYPE = RefClass.load(ToastRef.class, "android.widget.Toast");
    public static ReferenceHolder<IInterface> sService;
}
