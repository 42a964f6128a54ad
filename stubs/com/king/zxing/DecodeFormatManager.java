package com.king.zxing;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;

/** Decode format sets of the QR scanner library; QR_CODE_FORMATS is QR codes only. */
public class DecodeFormatManager {
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = Collections.singleton(BarcodeFormat.QR_CODE);
}
