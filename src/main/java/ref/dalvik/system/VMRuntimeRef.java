package ref.dalvik.system;

import ref.RefClass;
import ref.RefMethod;
import ref.StaticMethodRef;

/**
 * Mirror of dalvik.system.VMRuntime.
 */
public class VMRuntimeRef {
    public static Class<?> TYPE = RefClass.load(VMRuntimeRef.class, "dalvik.system.VMRuntime");
    public static StaticMethodRef<Object> getRuntime;
    public static RefMethod<Boolean> is64Bit;
}
