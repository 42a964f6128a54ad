package ref.android.app;

import ref.RefClass;
import ref.RefConstructor;

/**
 * Mirror of android.app.SyncNotedAppOp.
 */
public class SyncNotedAppOpRef {
    public static Class<?> TYPE = RefClass.load(SyncNotedAppOpRef.class, "android.app.SyncNotedAppOp");
    public static RefConstructor<Object> ctor;
}
