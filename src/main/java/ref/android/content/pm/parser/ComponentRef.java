package ref.android.content.pm.parser;

import java.util.List;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.Component.
 */
public class ComponentRef {
    public static Class<?> TYPE = RefClass.load(ComponentRef.class, "android.content.pm.PackageParser$Component");
    public static FieldRef<String> className;
    public static FieldRef<List> intents;
}
