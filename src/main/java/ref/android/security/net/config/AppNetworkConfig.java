package ref.android.security.net.config;

import ref.RefClass;
import ref.RefConstructor;
import ref.StaticMethodRef;

/**
 * Mirror of android.security.net.config.ApplicationConfig (the application-wide network security config).
 */
public class AppNetworkConfig {
    public static Class<?> TYPE = RefClass.load(AppNetworkConfig.class, "android.security.net.config.ApplicationConfig");
    public static RefConstructor<Object> ctor;
    public static StaticMethodRef<Void> setDefaultInstance;
}
