package ref.android.provider;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.provider.Settings.Global.
 */
public class SettingsGlobal {
    public static Class<?> TYPE = RefClass.load(SettingsGlobal.class, "android.provider.Settings$Global");
    public static ReferenceHolder<Object> sNameValueCache;
}
