package com.king.zxing;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;

/** Decode format sets of the QR scanner library; d is QR codes only. */
public class j {
    public static final Collection<BarcodeFormat> d = Collections.singleton(BarcodeFormat.QR_CODE);
}
