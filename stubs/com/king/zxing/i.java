package com.king.zxing;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;

/**
 * Stand-in for the camera QR scanner helper (a device: no camera here). The camera options are
 * accepted and ignored. A scan is given from outside with {@link #scan(String)}: the text goes to
 * the callback of the helper that is currently resumed, as the camera would hand it.
 */
public class i {
    private static i resumed;
    private n callback;

    public i(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
    }

    /** Hands a scanned text to the resumed scanner's callback; false when no scanner is resumed. */
    public static boolean scan(String text) {
        i helper = resumed;
        if (helper == null || helper.callback == null) {
            return false;
        }
        helper.callback.d(text);
        return true;
    }

    public void u(n callback) {
        this.callback = callback;
    }

    public void c(Collection<BarcodeFormat> decodeFormats) {
    }

    public void d(com.king.zxing.p.e frontLightMode) {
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

    /** onCreate */
    public void m() {
    }

    /** onResume */
    public void r() {
        resumed = this;
    }

    /** onPause */
    public void o() {
        if (resumed == this) {
            resumed = null;
        }
    }

    /** onDestroy */
    public void n() {
        o();
        callback = null;
    }
}
