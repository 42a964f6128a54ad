package ref.android.view;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.view.ThreadedRenderer.
 */
public class ThreadedRenderer {
    public static Class<?> TYPE = RefClass.load(ThreadedRenderer.class, "android.view.ThreadedRenderer");
    public static StaticMethodRef<Void> setupDiskCache;
}
