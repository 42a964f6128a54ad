package ref.com.android.internal;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of com.android.internal.R.styleable.
 */
public class RStyleable {
    public static Class<?> TYPE = RefClass.load(RStyleable.class, "com.android.internal.R$styleable");
    public static ReferenceHolder<Integer> Window_windowFullscreen;
    public static ReferenceHolder<Integer> Window_windowIsFloating;
    public static ReferenceHolder<Integer> Window_windowIsTranslucent;
    public static ReferenceHolder<Integer> Window_windowShowWallpaper;
}
