package ref.android.provider;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.provider.Settings.ContentProviderHolder.
 */
public class SettingsProviderHolder {
    public static Class<?> TYPE = RefClass.load(SettingsProviderHolder.class, "android.provider.Settings$ContentProviderHolder");
    public static FieldRef<IInterface> mContentProvider;
}
