package com.welrovex.dkplat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welrovex.chaosapp.R;

/**
 * Tells that the cloned app "pn" cannot start as installed (32/64-bit mismatch) and must be
 * repaired from the host app.
 */
public class TipFixPluginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_fix_plugin);
        ((TextView) findViewById(R.id.tv_tip)).setText(getString(R.string.tip_fix_plugin) + "\n" + getIntent().getStringExtra("pn"));
        findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
