package ref.android.content;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;
import ref.RefConstructor;

/**
 * Mirror of android.app.ContentProviderHolder (the holder moved to android.app in O).
 */
public class ContentProviderHolder {
    public static Class<?> TYPE = RefClass.load(ContentProviderHolder.class, "android.app.ContentProviderHolder");
    public static FieldRef<ProviderInfo> info;
    public static FieldRef<IInterface> provider;
    public static FieldRef<Boolean> noReleaseNeeded;
    public static RefConstructor<Object> ctor;
}
