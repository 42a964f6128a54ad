package ref.com.android.internal.content;

import android.content.Intent;

import ref.RefClass;
import ref.RefConstructor;

/**
 * Mirror of com.android.internal.content.ReferrerIntent.
 */
public class ReferrerIntent {
    public static Class<?> TYPE = RefClass.load(ReferrerIntent.class, "com.android.internal.content.ReferrerIntent");
    public static RefConstructor<Intent> ctor;
}
