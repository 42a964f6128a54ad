package ref.android.content;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.ContentProviderClient.
 */
public class ContentProviderClient {
    public static Class<?> TYPE = RefClass.load(ContentProviderClient.class, "android.content.ContentProviderClient");
    public static FieldRef<IInterface> mContentProvider;
}
