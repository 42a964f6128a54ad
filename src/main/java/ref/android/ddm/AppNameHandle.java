package ref.android.ddm;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.ddm.DdmHandleAppName (the DDM handler that holds setAppName).
 */
public class AppNameHandle {
    public static Class<?> TYPE = RefClass.load(AppNameHandle.class, "android.ddm.DdmHandleAppName");
    public static StaticMethodRef<Void> setAppName;
}
