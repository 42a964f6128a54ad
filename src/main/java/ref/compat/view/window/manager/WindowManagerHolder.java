package ref.compat.view.window.manager;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.view.Display (Display held the cached window manager before WindowManagerGlobal).
 */
public class WindowManagerHolder {
    public static Class<?> TYPE = RefClass.load(WindowManagerHolder.class, "android.view.Display");
    public static ReferenceHolder<IInterface> sWindowManager;
}
