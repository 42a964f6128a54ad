package com.welrovex.dkplat;

import android.os.Handler;
import android.os.Looper;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.application.BLYApplication;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the ad/API server, whose address is the api_url setting. Answers reach the callback
 * on the main thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onAdResponse(JSONObject data);

        void onAdFailure(Exception e);
    }

    private static ApiClient instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    // asks for an ad of the given type for the cloned app
    public void request(String adType, final ApiCallback callback) {
        String url = BLYApplication.getInstance().getString(R.string.api_url) + "/ad?type=" + adType
                + "&pkg=" + CRuntime.pluginPackage + "&device=" + CRuntime.deviceId;
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final JSONObject data = new JSONObject(response.body().string());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAdResponse(data);
                        }
                    });
                } catch (final Exception e) {
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    // reports an impression, click or deeplink monitor url; the answer is not read
    public void sendMonitorUrl(String url) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
