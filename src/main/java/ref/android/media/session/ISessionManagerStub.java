package ref.android.media.session;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.media.session.ISessionManager.Stub.
 */
public class ISessionManagerStub {
    public static Class<?> TYPE = RefClass.load(ISessionManagerStub.class, "android.media.session.ISessionManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
