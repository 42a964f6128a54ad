package ref.android.os;

import android.os.IBinder;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.os.Binder.
 */
public class BinderRef {
    public static Class<?> TYPE = RefClass.load(BinderRef.class, "android.os.Binder");
    public static RefMethod<IBinder> getExtension;
}
