package ref.android.net;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.net.IIntResultListener.
 */
public class IIntResultListener {
    public static Class<?> TYPE = RefClass.load(IIntResultListener.class, "android.net.IIntResultListener");
    public static RefMethod<Void> onResult;
}
