package ref.android.content.pm;

import java.util.List;

import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

/**
 * Mirror of android.content.pm.ParceledListSlice.
 */
public class ParceledListSliceRef {
    public static Class<?> TYPE = RefClass.load(ParceledListSliceRef.class, "android.content.pm.ParceledListSlice");
    public static RefConstructor<Object> ctor;
    public static RefMethod<List> getList;
}
