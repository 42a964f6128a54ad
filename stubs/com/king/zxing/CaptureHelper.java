package com.king.zxing;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.king.zxing.camera.FrontLightMode;

import java.util.Collection;

/**
 * Stand-in for the camera QR scanner helper (a device: no camera here). The camera options are
 * accepted and ignored. A scan is given from outside with {@link #scan(String)}: the text goes to
 * the callback of the helper that is currently resumed, as the camera would hand it.
 */
public class CaptureHelper {
    private static CaptureHelper resumed;
    private OnCaptureCallback callback;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
    }

    /** Hands a scanned text to the resumed scanner's callback; false when no scanner is resumed. */
    public static boolean scan(String text) {
        CaptureHelper helper = resumed;
        if (helper == null || helper.callback == null) {
            return false;
        }
        helper.callback.onResultCallback(text);
        return true;
    }

    public void setOnCaptureCallback(OnCaptureCallback callback) {
        this.callback = callback;
    }

    public void decodeFormats(Collection<BarcodeFormat> decodeFormats) {
    }

    public void frontLightMode(FrontLightMode frontLightMode) {
    }

    public void a(boolean on) {
    }

    public void b(boolean on) {
    }

    public void e(boolean on) {
    }

    public void s(boolean on) {
    }

    public void v(boolean on) {
    }

    public void w(boolean on) {
    }

    public void x(boolean on) {
    }

    public void onCreate() {
    }

    public void onResume() {
        resumed = this;
    }

    public void onPause() {
        if (resumed == this) {
            resumed = null;
        }
    }

    public void onDestroy() {
        onPause();
        callback = null;
    }
}
