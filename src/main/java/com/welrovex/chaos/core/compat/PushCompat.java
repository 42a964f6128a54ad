package com.welrovex.chaos.core.compat;

import android.content.Context;

/**
 * Push-provider fix, run only when AppQuirks.fixPushProviders is set; no push SDK is patched in
 * this build.
 */
public class PushCompat {

    public static void fix(Context context) {
    }
}
