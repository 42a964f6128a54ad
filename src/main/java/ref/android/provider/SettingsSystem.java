package ref.android.provider;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.provider.Settings.System.
 */
public class SettingsSystem {
    public static Class<?> TYPE = RefClass.load(SettingsSystem.class, "android.provider.Settings$System");
    public static ReferenceHolder<Object> sNameValueCache;
}
