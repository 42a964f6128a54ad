package com.welrovex.chaos.host.packages;

import android.util.DisplayMetrics;

/**
 * Before Android 5: the parser is made for one archive path, parsePackage takes a destination
 * path and metrics, and components are generated from stopped / enabled-state / user arguments.
 */
public class PackageParserV1 extends PackageParserV3 {

    public PackageParserV1(String apkPath, int parseFlag, int defFlags) {
        super(apkPath, parseFlag, defFlags);
    }

    @Override
    public void prepareParse(int flag) {
        try {
            parserObj = android.content.pm.PackageParser.class.getConstructor(String.class).newInstance(apkFile.getPath());
        } catch (Exception e) {
            status = -1;
            throw new IllegalStateException(e);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        packageObj = call("parsePackage", apkFile, apkFile.getPath(), metrics, 0);
        if (packageObj == null) {
            status = -1;
            throw new IllegalStateException("cannot parse " + apkFile);
        }
        onParsed();
    }

    @Override
    protected Object[] args(Object component, int flags) {
        return new Object[]{component, flags, false, 0, 0};
    }
}
