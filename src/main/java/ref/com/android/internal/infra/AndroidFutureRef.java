package ref.com.android.internal.infra;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of com.android.internal.infra.AndroidFuture.
 */
public class AndroidFutureRef {
    public static Class<?> TYPE = RefClass.load(AndroidFutureRef.class, "com.android.internal.infra.AndroidFuture");
    public static StaticMethodRef<Object> completedFuture;
}
