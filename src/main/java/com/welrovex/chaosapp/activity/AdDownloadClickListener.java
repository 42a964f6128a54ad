/*
 * Handles a tap on a download-type splash ad: it reports each click monitor URL, then, through
 * ShowDownloadDialogRunnable on the UI thread, has SplashActivity ask the user to confirm
 * downloading landingUrl with the ad's monitor object.
 */
package com.welrovex.chaosapp.activity;

import android.view.View;

import com.welrovex.dkplat.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdDownloadClickListener implements View.OnClickListener {
    final AdLoadCallback adLoadCallback;
    final JSONArray clickUrls;
    final String landingUrl;
    final JSONObject monitor;
    AdDownloadClickListener(AdLoadCallback adLoadCallback, JSONArray clickUrls, String landingUrl, JSONObject monitor) {
        this.adLoadCallback = adLoadCallback;
        this.clickUrls = clickUrls;
        this.landingUrl = landingUrl;
        this.monitor = monitor;
    }
    @Override
    public void onClick(View v) {
        try {
            // The null check sits in the loop condition, so a missing click_urls array just skips
            // reporting and the dialog still opens.
            for (int i = 0; clickUrls != null && i < clickUrls.length(); i++) {
                ApiClient.getInstance().sendMonitorUrl(clickUrls.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adLoadCallback.activity.runOnUiThread(new ShowDownloadDialogRunnable(this));
    }
}
