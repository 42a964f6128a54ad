package ref.android.app;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.NotificationChannel.
 */
public class NotificationChannelRef {
    public static Class<?> TYPE = RefClass.load(NotificationChannelRef.class, "android.app.NotificationChannel");
    public static FieldRef<String> mId;
    public static FieldRef<String> mParentId;
}
