package com.sample.clonedapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The cloned app's manifest receiver: keeps the last broadcast it got, and its result when asked to finish later. */
public class Ping extends BroadcastReceiver {
    public static Intent received;
    public static PendingResult later;

    @Override
    public void onReceive(Context context, Intent intent) {
        received = intent;
        if (intent.getBooleanExtra("later", false)) {
            later = goAsync();
        }
    }
}
