package ref.android.content.pm;

import ref.RefClass;
import ref.RefConstructor;

/**
 * Mirror of android.content.pm.ParceledListSlice.
 */
public class ParceledListSlice {
    public static Class<?> TYPE = RefClass.load(ParceledListSlice.class, "android.content.pm.ParceledListSlice");
    public static RefConstructor<Object> ctor;
}
