package com.king.zxing.p;

/** Front light mode of the scanner's camera. */
public enum e {
    ON, AUTO, OFF
}
