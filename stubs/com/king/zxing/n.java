package com.king.zxing;

/** Scan callback of the QR scanner library: gets the decoded text; true means "handled". */
public interface n {
    boolean d(String result);
}
