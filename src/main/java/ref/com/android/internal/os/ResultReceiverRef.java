package ref.com.android.internal.os;

import ref.RefClass;
import ref.RefMethod;
import ref.ReferenceHolder;

/**
 * Mirror of com.android.internal.os.IResultReceiver (the binder receiver interface that autofill callbacks reply through).
 */
public class ResultReceiverRef {
    public static Class<?> TYPE = RefClass.load(ResultReceiverRef.class, "com.android.internal.os.IResultReceiver");
    public static ReferenceHolder<String> EXTRA;
    public static RefMethod<Void> send;
}
