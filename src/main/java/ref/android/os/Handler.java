package ref.android.os;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.os.Handler.
 */
public class Handler {
    public static Class<?> TYPE = RefClass.load(Handler.class, "android.os.Handler");
    public static FieldRef<android.os.Handler.Callback> mCallback;
}
