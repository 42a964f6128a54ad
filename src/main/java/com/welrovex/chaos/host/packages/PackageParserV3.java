package com.welrovex.chaos.host.packages;

/**
 * Android 7 to 8: as on 9, but certificates are collected with parse flags.
 */
public class PackageParserV3 extends PackageParserV4 {

    public PackageParserV3(String apkPath, int parseFlag, int defFlags) {
        super(apkPath, parseFlag, defFlags);
    }

    @Override
    protected Object certArg() {
        return 0;
    }
}
