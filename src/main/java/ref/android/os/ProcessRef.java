package ref.android.os;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.os.Process (the platform class that holds setArgV0).
 */
public class ProcessRef {
    public static Class<?> TYPE = RefClass.load(ProcessRef.class, "android.os.Process");
    public static StaticMethodRef<Void> setArgV0;
}
