package com.valmetor.dongming_vrhealth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * 使用说明
 */
public class AppExplanationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        ((TextView) findViewById(R.id.app_info_title)).setText("使用说明");
        ((TextView) findViewById(R.id.app_info_text)).setText(R.string.app_explanation_text);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.app_info_back) {
            finish();
        }
    }
}
