package ref.android.renderscript;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.renderscript.RenderScriptCacheDir.
 */
public class RenderScriptCacheDir {
    public static Class<?> TYPE = RefClass.load(RenderScriptCacheDir.class, "android.renderscript.RenderScriptCacheDir");
    public static StaticMethodRef<Void> setupDiskCache;
}
