package ref.mirror.android.internal;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of com.android.internal.R.styleable.
 */
public class StyleableRef {
    public static Class<?> TYPE = RefClass.load(StyleableRef.class, "com.android.internal.R$styleable");
    public static ReferenceHolder<int[]> View;
    public static ReferenceHolder<Integer> View_background;
    public static ReferenceHolder<int[]> Window;
    public static ReferenceHolder<Integer> Window_windowBackground;
    public static ReferenceHolder<Integer> Window_windowDisablePreview;
    public static ReferenceHolder<Integer> Window_windowFullscreen;
    public static ReferenceHolder<Integer> Window_windowIsTranslucent;
}
