package com.king.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the scanner's viewfinder frame; draws nothing. */
public class ViewfinderView extends View {
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
