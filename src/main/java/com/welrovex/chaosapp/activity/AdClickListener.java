/*
 * Handles a tap on a splash ad whose action opens a link: it holds the splash's ad wait, tries the
 * ad's deeplink, falls back to an in-app web page and then reports the click. AdLoadCallback
 * builds it from fields of the ad JSON. It reaches the SplashActivity it acts on through
 * adLoadCallback.activity. The state it changes there, downloadDialogShowing and the pending 1024
 * message, decides when the startPlugin wait ends.
 */
package com.welrovex.chaosapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welrovex.dkplat.ApiClient;
import com.welrovex.chaos.cache.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

class AdClickListener implements View.OnClickListener {
    final AdLoadCallback adLoadCallback;
    final String deeplink;
    final JSONArray deeplinkUrls;
    final String landingUrl;
    final JSONArray clickUrls;
    AdClickListener(AdLoadCallback adLoadCallback, String deeplink, JSONArray deeplinkUrls, String landingUrl, JSONArray clickUrls) {
        this.adLoadCallback = adLoadCallback;
        this.deeplink = deeplink;
        this.deeplinkUrls = deeplinkUrls;
        this.landingUrl = landingUrl;
        this.clickUrls = clickUrls;
    }
    @Override
    public void onClick(View v) {

        // Setting downloadDialogShowing makes SplashActivity.onResume clear adWaiting when the
        // user comes back. Removing the pending 1024 message stops the 2.5-second timer from
        // ending the wait while the user is away.
        adLoadCallback.activity.downloadDialogShowing = true;
        adLoadCallback.activity.uiHandler.removeMessages(1024);
        boolean deeplinkOpened = false;
        if (StringUtils.isNotEmpty(deeplink)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            // The deeplink is used only if some activity resolves it; otherwise deeplinkOpened
            // stays false and the landing page opens instead.
            if (intent.resolveActivity(adLoadCallback.activity.getPackageManager()) != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                adLoadCallback.activity.startActivity(intent);
                deeplinkOpened = true;
                // Deeplink monitor URLs are reported only when the deeplink activity was started;
                // a JSONException stops the remaining reports but not the launch.
                try {
                    if (deeplinkUrls != null) {
                        for (int i = 0; i < deeplinkUrls.length(); i++) {
                            ApiClient.getInstance().sendMonitorUrl(deeplinkUrls.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!deeplinkOpened) {
            Intent intent = new Intent(adLoadCallback.activity, WebViewActivity.class);
            intent.putExtra("url", landingUrl);
            adLoadCallback.activity.startActivity(intent);
        }
        // Click URLs are reported on every tap, whichever page opened; AdLoadCallback builds this
        // listener only when clickUrls is non-null and non-empty.
        try {
            for (int i = 0; i < clickUrls.length(); i++) {
                ApiClient.getInstance().sendMonitorUrl(clickUrls.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
