package com.welrovex.chaos.cache.env;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Typed reads of a Bundle (manifest meta-data among others) that fall back to a default instead
 * of failing on a missing key or a value of another type.
 */
public class BundleUtils {

    public static String getString(Bundle bundle, String key, String def) {
        return bundle.getString(key, def);
    }

    // any value type as text; meta-data written as a number comes back as its digits
    public static String getAsString(Bundle bundle, String key, String def) {
        Object value = bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    // an int, or a text that holds one
    public static int getInt(Bundle bundle, String key, int def) {
        Object value = bundle.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getBinder(key);
    }

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }
}
