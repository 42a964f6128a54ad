package ref.android.content;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.ContentResolver.
 */
public class ContentResolver {
    public static Class<?> TYPE = RefClass.load(ContentResolver.class, "android.content.ContentResolver");
    public static FieldRef<String> mPackageName;
}
