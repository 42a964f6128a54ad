package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.UriGrantsManager.
 */
public class UriGrantsManagerRef {
    public static Class<?> TYPE = RefClass.load(UriGrantsManagerRef.class, "android.app.UriGrantsManager");
    public static ReferenceHolder<Object> IUriGrantsManagerSingleton;
    public static StaticMethodRef<IInterface> getService;
}
