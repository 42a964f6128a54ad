package ref.android.provider;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.provider.Downloads.
 */
public class DownloadsRef {
    public static Class<?> TYPE = RefClass.load(DownloadsRef.class, "android.provider.Downloads");

    /** Mirror of android.provider.Downloads.Impl. */
    public static class Impl {
        public static Class<?> TYPE = RefClass.load(Impl.class, "android.provider.Downloads$Impl");
        public static ReferenceHolder<String> COLUMN_DELETED;
    }
}
