package ref.android.view;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of android.view.WindowManagerGlobal.
 */
public class WindowManagerGlobal {
    public static Class<?> TYPE = RefClass.load(WindowManagerGlobal.class, "android.view.WindowManagerGlobal");
    public static ReferenceHolder<Integer> ADD_STARTING_NOT_NEEDED;
    public static ReferenceHolder<IInterface> sWindowManagerService;
}
