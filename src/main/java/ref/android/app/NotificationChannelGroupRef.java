package ref.android.app;

import android.app.NotificationChannel;
import java.util.List;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.NotificationChannelGroup.
 */
public class NotificationChannelGroupRef {
    public static Class<?> TYPE = RefClass.load(NotificationChannelGroupRef.class, "android.app.NotificationChannelGroup");
    public static FieldRef<List<NotificationChannel>> mChannels;
    public static FieldRef<String> mId;
    public static FieldRef<CharSequence> mName;
}
