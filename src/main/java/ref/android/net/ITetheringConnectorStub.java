package ref.android.net;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.net.ITetheringConnector.Stub.
 */
public class ITetheringConnectorStub {
    public static Class<?> TYPE = RefClass.load(ITetheringConnectorStub.class, "android.net.ITetheringConnector$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
