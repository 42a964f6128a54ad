package com.sample.clonedapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The stand-in cloned app's launcher screen (its APK is built from src/test/resources/clonedapp). */
public class MainActivity extends Activity {
    /** The last instance whose onCreate ran, for tests. */
    public static MainActivity created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = this;
        TextView text = new TextView(this);
        text.setText("cloned app");
        setContentView(text);
    }
}
