package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.content.ContentProviderNative (asInterface of IContentProvider lives on ContentProviderNative).
 */
public class IContentProvider {
    public static Class<?> TYPE = RefClass.load(IContentProvider.class, "android.content.ContentProviderNative");
    public static StaticMethodRef<IInterface> asInterface;
}
