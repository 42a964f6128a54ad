package ref.android.security.net.config;

import ref.RefClass;
import ref.RefConstructor;

/**
 * Mirror of android.security.net.config.ManifestConfigSource (the manifest-backed ConfigSource, the one built from a Context).
 */
public class ConfigSource {
    public static Class<?> TYPE = RefClass.load(ConfigSource.class, "android.security.net.config.ManifestConfigSource");
    public static RefConstructor<Object> ctor;
}
