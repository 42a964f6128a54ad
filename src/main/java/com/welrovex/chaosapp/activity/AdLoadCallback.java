/*
 * Receives the splash ad response, checks it step by step and, for the first ad only, shows its
 * image, reports impressions and sets a click listener chosen by action_type. Every rejection
 * path, and onAdFailure, clears activity.adWaiting, which lets SplashActivity.startPlugin stop
 * waiting and launch. On success it schedules message 1024 after 2500 ms, which clears adWaiting,
 * and message 1025 after 100 ms, which shows the skip text.
 */
package com.welrovex.chaosapp.activity;

import android.view.View;

import com.welrovex.dkplat.ApiClient;
import com.welrovex.dkplat.JsonUtils;
import com.welrovex.chaos.cache.util.StringUtils;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdLoadCallback implements ApiClient.ApiCallback {

    final SplashActivity activity;

    AdLoadCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdResponse(JSONObject data) {
        // The response is rejected unless status is 1, data is present, rc equals 70200 and ads
        // has at least one entry; only ads[0] is ever used.
        int status = JsonUtils.readInt(data, "status");
        if (1 != status) {
            activity.adWaiting = false;
            return;
        }
        JSONObject rootdata = JsonUtils.readJsonObject(data, "data");
        if (rootdata == null) {
            activity.adWaiting = false;
            return;
        }
        int rc = JsonUtils.readInt(rootdata, "rc");
        if (70200 != rc) {
            activity.adWaiting = false;
            return;
        }
        JSONArray ads = JsonUtils.readJsonArray(rootdata, "ads");
        if (ads == null || ads.length() == 0) {
            activity.adWaiting = false;
            return;
        }
        JSONObject ad = null;
        JSONObject img = null;
        JSONObject monitor = null;
        String url = "";
        try {
            ad = ads.getJSONObject(0);
            img = JsonUtils.readJsonObject(ad, "img");
            monitor = JsonUtils.readJsonObject(ad, "monitor");
            // The img and monitor objects and a non-empty img url are all required before anything
            // is drawn.
            if (img == null || monitor == null) {
                activity.adWaiting = false;
                return;
            }
            url = JsonUtils.readString(img, "url");
            if (!StringUtils.isNotEmpty(url)) {
                activity.adWaiting = false;
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.adWaiting = false;
            return;
        }
        try {
            // Shown once the ad's fields are validated, so a rejected ad leaves the screen as it was.
            activity.uiHandler.post(new ShowAdRunnable(this));
            activity.appPreviewLayout.setVisibility(View.GONE);
            // Once shown, the ad holds the launch for at most 2.5 seconds, unless a click removes
            // message 1024 or the skip text clears the wait sooner.
            activity.uiHandler.sendEmptyMessageDelayed(1024, 2500);
            activity.uiHandler.sendEmptyMessageDelayed(1025, 100);
            activity.adImage.setVisibility(View.VISIBLE);
            Glide.with(activity).load(url).into(activity.adImage);
            int actionType = JsonUtils.readInt(ad, "action_type");
            JSONArray impressUrls = JsonUtils.readJsonArray(monitor, "impress_urls");
            // Impression reports have their own try, so a missing impress_urls array or a bad
            // entry still leaves the click listener to be set below.
            try {
                for (int i = 0; i < impressUrls.length(); i++) {
                    ApiClient.getInstance().sendMonitorUrl(impressUrls.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray clickUrls = JsonUtils.readJsonArray(monitor, "click_urls");
            JSONArray deeplinkUrls = JsonUtils.readJsonArray(monitor, "deeplinks");
            // action_type 2 opens a deeplink or landing page and needs a non-empty landing and at
            // least one click URL, otherwise the image gets no listener. action_type 3 offers to
            // download landing. Any other value shows the image with no listener.
            if (actionType == 2) {
                String landing = JsonUtils.readString(ad, "landing");
                String deeplink = JsonUtils.readString(ad, "deeplink");
                if (StringUtils.isNotEmpty(landing) && clickUrls != null && clickUrls.length() > 0) {
                    activity.adImage.setOnClickListener(new AdClickListener(this, deeplink, deeplinkUrls, landing, clickUrls));
                }
            } else if (actionType == 3) {
                String landing = JsonUtils.readString(ad, "landing");
                activity.adImage.setOnClickListener(new AdDownloadClickListener(this, clickUrls, landing, monitor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdFailure(Exception e) {
        // A failed request releases the launch at once.
        activity.adWaiting = false;
    }
}
