package ref.android.app;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.Notification.
 */
public class NotificationRef {
    public static Class<?> TYPE = RefClass.load(NotificationRef.class, "android.app.Notification");
    public static RefMethod<Void> setLatestEventInfo;
}
