package ref.android.view;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.renderscript.RenderScript (setupDiskCache sat on RenderScript before RenderScriptCacheDir).
 */
public class ViewRenderScriptCache {
    public static Class<?> TYPE = RefClass.load(ViewRenderScriptCache.class, "android.renderscript.RenderScript");
    public static StaticMethodRef<Void> setupDiskCache;
}
