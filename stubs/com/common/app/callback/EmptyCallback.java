package com.common.app.callback;

import org.json.JSONObject;

import okhttp3.Call;

/** For requests whose answer nobody reads. */
public class EmptyCallback extends JsonCallback {
    @Override
    public void onError(Call call, Exception e, int id) {
    }

    @Override
    public void onResponse(JSONObject response, int id) {
    }
}
