/*
 * AdDownloadClickListener posts this to the UI thread so that SplashActivity.showDownloadDialog
 * builds its AlertDialog there, with the listener's landingUrl and monitor object passed as they
 * are.
 */
package com.welrovex.chaosapp.activity;

class ShowDownloadDialogRunnable implements Runnable {
    final AdDownloadClickListener adDownloadClickListener;
    ShowDownloadDialogRunnable(AdDownloadClickListener adDownloadClickListener) {
        this.adDownloadClickListener = adDownloadClickListener;
    }
    @Override
    public void run() {
        adDownloadClickListener.adLoadCallback.activity.showDownloadDialog(adDownloadClickListener.landingUrl, adDownloadClickListener.monitor);
    }
}
