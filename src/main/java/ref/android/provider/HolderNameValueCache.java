package ref.android.provider;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.provider.Settings.NameValueCache (the layout where the cache keeps a provider holder).
 */
public class HolderNameValueCache {
    public static Class<?> TYPE = RefClass.load(HolderNameValueCache.class, "android.provider.Settings$NameValueCache");
    public static FieldRef<Object> mProviderHolder;
}
