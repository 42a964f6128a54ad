package ref.android.view;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.view.DisplayAdjustments.
 */
public class DisplayAdjustments {
    public static Class<?> TYPE = RefClass.load(DisplayAdjustments.class, "android.view.DisplayAdjustments");
    public static RefMethod<Void> setCompatibilityInfo;
}
