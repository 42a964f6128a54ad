package com.king.zxing;

/** Scan callback of the QR scanner library: gets the decoded text; true means "handled". */
public interface OnCaptureCallback {
    boolean onResultCallback(String result);
}
