/*
 * Runs on the UI thread through uiHandler once an ad has been accepted, swapping the centered
 * loading layout for the bottom layout.
 */
package com.welrovex.chaosapp.activity;

import android.view.View;

class ShowAdRunnable implements Runnable {
    final AdLoadCallback adLoadCallback;
    ShowAdRunnable(AdLoadCallback adLoadCallback) {
        this.adLoadCallback = adLoadCallback;
    }
    @Override
    public void run() {
        adLoadCallback.activity.loadingCenterLayout.setVisibility(View.GONE);
        adLoadCallback.activity.bottomLayout.setVisibility(View.VISIBLE);
    }
}
