package ref.android.provider;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.provider.Settings.NameValueCache (the layout where the cache keeps the provider itself).
 */
public class NameValueCache {
    public static Class<?> TYPE = RefClass.load(NameValueCache.class, "android.provider.Settings$NameValueCache");
    public static FieldRef<IInterface> mContentProvider;
}
