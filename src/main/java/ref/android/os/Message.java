package ref.android.os;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.os.Message.
 */
public class Message {
    public static Class<?> TYPE = RefClass.load(Message.class, "android.os.Message");
    public static StaticMethodRef<Void> updateCheckRecycle;
}
