package com.valmetor.dongming_vrhealth;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * 关于我们: the app name and its versionName
 */
public class AppAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        ((TextView) findViewById(R.id.app_info_title)).setText("关于我们");
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.app_info_text)).setText(getString(R.string.app_name) + "\n版本 " + versionName);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.app_info_back) {
            finish();
        }
    }
}
