package ref.com.android.internal;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of com.android.internal.R.styleable.
 */
public class StyleableRef {
    public static Class<?> TYPE = RefClass.load(StyleableRef.class, "com.android.internal.R$styleable");
    public static ReferenceHolder<int[]> AccountAuthenticator;
    public static ReferenceHolder<Integer> AccountAuthenticator_accountPreferences;
    public static ReferenceHolder<Integer> AccountAuthenticator_accountType;
    public static ReferenceHolder<Integer> AccountAuthenticator_customTokens;
    public static ReferenceHolder<Integer> AccountAuthenticator_icon;
    public static ReferenceHolder<Integer> AccountAuthenticator_label;
    public static ReferenceHolder<Integer> AccountAuthenticator_smallIcon;
}
