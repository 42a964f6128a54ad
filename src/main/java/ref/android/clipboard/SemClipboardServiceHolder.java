package ref.android.clipboard;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;

/**
 * Mirror of com.samsung.android.content.clipboard.SemClipboardManager (Samsung only, the static service field of older releases).
 */
public class SemClipboardServiceHolder {
    public static Class<?> TYPE = RefClass.load(SemClipboardServiceHolder.class, "com.samsung.android.content.clipboard.SemClipboardManager");
    public static ReferenceHolder<IInterface> sService;
}
