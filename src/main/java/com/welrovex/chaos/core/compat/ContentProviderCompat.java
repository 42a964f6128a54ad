package com.welrovex.chaos.core.compat;

import android.content.ContentProviderClient;
import android.content.Context;

public class ContentProviderCompat {

    public static ContentProviderClient acquireClient(Context context, String authority, boolean unstable) {
        return unstable ? context.getContentResolver().acquireUnstableContentProviderClient(authority)
                : context.getContentResolver().acquireContentProviderClient(authority);
    }
}
