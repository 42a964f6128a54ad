package ref.android.view;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.view.HardwareRenderer.
 */
public class HardwareRenderer {
    public static Class<?> TYPE = RefClass.load(HardwareRenderer.class, "android.view.HardwareRenderer");
    public static StaticMethodRef<Void> setupDiskCache;
}
