package com.welrovex.chaos.host.am;

import android.app.PendingIntent;
import android.os.IBinder;

public class PendingIntents {
    /**
     * The binder of the pending intent's sender, which identifies it across processes.
     */
    public static IBinder getToken(PendingIntent pendingIntent) {
        return pendingIntent != null && pendingIntent.getTarget() != null ? pendingIntent.getTarget().asBinder() : null;
    }
}
