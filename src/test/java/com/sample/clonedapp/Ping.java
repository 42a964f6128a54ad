package com.sample.clonedapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The cloned app's manifest receiver: keeps the last broadcast it got. */
public class Ping extends BroadcastReceiver {
    public static Intent received;

    @Override
    public void onReceive(Context context, Intent intent) {
        received = intent;
    }
}
