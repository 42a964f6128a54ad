package com.welrovex.chaos.host.packages;

/**
 * Android 5 to 6: the calls of Android 7; collectCertificates is an instance method there, which
 * call() reaches through the parser object.
 */
public class PackageParserV2 extends PackageParserV3 {

    public PackageParserV2(String apkPath, int parseFlag, int defFlags) {
        super(apkPath, parseFlag, defFlags);
    }
}
