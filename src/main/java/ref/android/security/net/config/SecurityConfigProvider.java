package ref.android.security.net.config;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.security.net.config.NetworkSecurityConfigProvider (the provider that installs the network security config).
 */
public class SecurityConfigProvider {
    public static Class<?> TYPE = RefClass.load(SecurityConfigProvider.class, "android.security.net.config.NetworkSecurityConfigProvider");
    public static StaticMethodRef<Void> install;
}
