package ref.android.content;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.content.BroadcastReceiver.
 */
public class BroadcastReceiver {
    public static Class<?> TYPE = RefClass.load(BroadcastReceiver.class, "android.content.BroadcastReceiver");
    public static RefMethod<android.content.BroadcastReceiver.PendingResult> getPendingResult;
    public static RefMethod<Void> setPendingResult;
}
