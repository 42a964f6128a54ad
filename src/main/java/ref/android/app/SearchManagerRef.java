package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ISearchManager.Stub (asInterface of the search service lives on its binder stub).
 */
public class SearchManagerRef {
    public static Class<?> TYPE = RefClass.load(SearchManagerRef.class, "android.app.ISearchManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
