package ref.android.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ref.FieldRef;
import ref.Params;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.content.Intent.
 */
public class IntentRef {
    public static Class<?> TYPE = RefClass.load(IntentRef.class, "android.content.Intent");
    public static RefMethod<IBinder> getIBinderExtra;
    public static FieldRef<Bundle> mExtras;
    @Params({"java.lang.String", "android.os.IBinder"})
    public static RefMethod<Intent> putExtra;
}
