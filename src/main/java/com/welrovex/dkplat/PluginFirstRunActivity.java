package com.welrovex.dkplat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.activity.SplashActivity;

/**
 * Asks for the start password ("pwd") set in the host app. The right one starts the splash again
 * with checkPwd=false; "ck" false skips the question.
 */
public class PluginFirstRunActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pwd = getIntent().getStringExtra("pwd");
        if (!getIntent().getBooleanExtra("ck", false)) {
            startSplash();
            return;
        }
        setContentView(R.layout.activity_plugin_first_run);
        final EditText pwdEdit = (EditText) findViewById(R.id.et_pwd);
        final TextView tipText = (TextView) findViewById(R.id.tv_pwd_tip);
        findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwdEdit.getText().toString().equals(pwd)) {
                    startSplash();
                } else {
                    tipText.setText(R.string.first_run_wrong);
                }
            }
        });
    }

    private void startSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("checkPwd", false);
        startActivity(intent);
        finish();
    }
}
