package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.NotificationManager.
 */
public class NotificationManagerRef {
    public static Class<?> TYPE = RefClass.load(NotificationManagerRef.class, "android.app.NotificationManager");
    public static StaticMethodRef<IInterface> getService;
    public static ReferenceHolder<IInterface> sService;
}
