package ref.android.sec.service;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.sec.clipboard.IClipboardService.Stub (Samsung only).
 */
public class SemClipboardServiceStub {
    public static Class<?> TYPE = RefClass.load(SemClipboardServiceStub.class, "android.sec.clipboard.IClipboardService$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
