package com.king.zxing.camera;

/** Front light mode of the scanner's camera. */
public enum FrontLightMode {
    ON, AUTO, OFF
}
