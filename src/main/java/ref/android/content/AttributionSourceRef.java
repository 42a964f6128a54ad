package ref.android.content;

import ref.FieldRef;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.content.AttributionSource.
 */
public class AttributionSourceRef {
    public static Class<?> TYPE = RefClass.load(AttributionSourceRef.class, "android.content.AttributionSource");
    public static FieldRef<Object> mAttributionSourceState;
    public static RefMethod<Object> withPackageName;
}
