package com.welrovex.chaos.host.packages;

/**
 * Android 9 to 12: the user state is a PackageUserState; certificates go into SigningDetails.
 */
public class PackageParserV4 extends PackageParserV5 {
    private static Object userState;

    public PackageParserV4(String apkPath, int parseFlag, int defFlags) {
        super(apkPath, parseFlag, defFlags);
    }

    static synchronized Object userState() {
        if (userState == null) {
            try {
                userState = Class.forName("android.content.pm.PackageUserState").newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return userState;
    }

    @Override
    protected Object[] args(Object component, int flags) {
        return new Object[]{component, flags, userState(), 0};
    }
}
