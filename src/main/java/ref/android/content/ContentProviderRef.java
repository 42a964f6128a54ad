package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.content.ContentProviderNative (asInterface of content providers lives on ContentProviderNative).
 */
public class ContentProviderRef {
    public static Class<?> TYPE = RefClass.load(ContentProviderRef.class, "android.content.ContentProviderNative");
    public static StaticMethodRef<IInterface> asInterface;
}
