package ref.android.clipboard;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of com.samsung.android.content.clipboard.SemClipboardManager (Samsung only).
 */
public class SemClipboardManager {
    public static Class<?> TYPE = RefClass.load(SemClipboardManager.class, "com.samsung.android.content.clipboard.SemClipboardManager");
    public static FieldRef<IInterface> mService;
}
