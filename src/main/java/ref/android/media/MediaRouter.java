package ref.android.media;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.media.MediaRouter.
 */
public class MediaRouter {
    public static Class<?> TYPE = RefClass.load(MediaRouter.class, "android.media.MediaRouter");
    public static ReferenceHolder<Object> sStatic;

    /** Mirror of android.media.MediaRouter.Static. */
    public static class Static {
        public static Class<?> TYPE = RefClass.load(Static.class, "android.media.MediaRouter$Static");
        public static FieldRef<IInterface> mMediaRouterService;
    }
}
