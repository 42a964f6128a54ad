package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.OplusActivityTaskManager (Oppo/OnePlus only).
 */
public class OplusActivityTaskManagerRef {
    public static Class<?> TYPE = RefClass.load(OplusActivityTaskManagerRef.class, "android.app.OplusActivityTaskManager");
    public static ReferenceHolder<Object> IOplusActivityTaskManagerSingleton;
    public static StaticMethodRef<Object> getInstance;
    public static StaticMethodRef<IInterface> getService;
}
