package ref.android.provider;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.provider.Settings.Secure.
 */
public class SettingsSecure {
    public static Class<?> TYPE = RefClass.load(SettingsSecure.class, "android.provider.Settings$Secure");
    public static StaticMethodRef<Void> clearProviderForTest;
    public static ReferenceHolder<Object> sNameValueCache;
    public static ReferenceHolder<Object> sProviderHolder;
}
