package com.welrovex.chaos.host.packages;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.pkg.FrameworkPackageUserState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Android 13 and later: the platform's PackageParser with FrameworkPackageUserState. The older
 * parsers extend this one and change only the arguments the platform's methods take.
 */
public class PackageParserV5 extends PackageParser {

    public PackageParserV5(String apkPath, int parseFlag, int defFlags) {
        super(apkPath, parseFlag, defFlags);
    }

    /** Parses the archive; a missing or broken archive throws. */
    @Override
    public void prepareParse(int flag) {
        android.content.pm.PackageParser parser = new android.content.pm.PackageParser();
        parserObj = parser;
        try {
            packageObj = parser.parsePackage(apkFile, 0);
        } catch (android.content.pm.PackageParser.PackageParserException e) {
            status = -1;
            throw new IllegalStateException(e);
        }
        onParsed();
    }

    protected void onParsed() {
        android.content.pm.PackageParser.Package pkg = (android.content.pm.PackageParser.Package) packageObj;
        packageName = pkg.packageName;
        ApplicationInfo app = pkg.applicationInfo;
        // the archive's own path, which a bare parse leaves unset
        if (app.sourceDir == null) {
            app.sourceDir = app.publicSourceDir = apkFile.getPath();
        }
        appName = app.nonLocalizedLabel != null ? app.nonLocalizedLabel.toString() : packageName;
    }

    /** The platform's generate*Info arguments for a component (or the package) and flags. */
    protected Object[] args(Object component, int flags) {
        return new Object[]{component, flags, FrameworkPackageUserState.DEFAULT, 0};
    }

    /** The certificate collection argument after the package. */
    protected Object certArg() {
        return false;
    }

    /** Calls the platform parser's method of that name whose parameters take args. */
    protected Object call(String name, Object... args) {
        for (Method m : android.content.pm.PackageParser.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(parserObj, args);
                } catch (IllegalArgumentException ignored) {
                    // another overload
                } catch (InvocationTargetException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("PackageParser." + name + " not found");
    }

    @Override
    public ApplicationInfo loadApplicationInfo(int flags) {
        return (ApplicationInfo) call("generateApplicationInfo", args(packageObj, flags));
    }

    @Override
    public ActivityInfo loadActivityInfo(Object info, int flags) {
        return (ActivityInfo) call("generateActivityInfo", args(info, flags));
    }

    @Override
    public ActivityInfo loadReceiverInfo(Object info, int flags) {
        return (ActivityInfo) call("generateActivityInfo", args(info, flags));
    }

    @Override
    public ServiceInfo loadServiceInfo(Object info, int flags) {
        return (ServiceInfo) call("generateServiceInfo", args(info, flags));
    }

    @Override
    public ProviderInfo loadProviderInfo(Object info, int flags) {
        return (ProviderInfo) call("generateProviderInfo", args(info, flags));
    }

    /** Collects the archive's certificates into the package; status -1 when that fails. */
    @Override
    public void applyStatus(int flag) {
        try {
            call("collectCertificates", packageObj, certArg());
        } catch (IllegalStateException e) {
            status = -1;
        }
    }
}
