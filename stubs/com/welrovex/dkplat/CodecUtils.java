package com.welrovex.dkplat;

/**
 * Stand-in for the codec that hides the member cache file. Its scheme is not known here and is
 * not rebuilt: nothing is encoded or decoded, so a cached member never reads back and MemberCache
 * takes its "fetch again" path.
 */
public class CodecUtils {

    public static String encode(String text) {
        return "";
    }

    public static String decode(String text) {
        return "";
    }
}
