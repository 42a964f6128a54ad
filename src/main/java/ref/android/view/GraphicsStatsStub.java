package ref.android.view;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.view.IGraphicsStats.Stub.
 */
public class GraphicsStatsStub {
    public static Class<?> TYPE = RefClass.load(GraphicsStatsStub.class, "android.view.IGraphicsStats$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
