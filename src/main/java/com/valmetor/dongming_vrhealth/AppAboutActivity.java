/*
 * Reuses the shared information screen with the about title and the app name as its text, then
 * appends the installed versionName on a new line below that text.
 */
package com.valmetor.dongming_vrhealth;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于我们: the app name and its versionName
 */
public class AppAboutActivity extends AppTeamActivity {

    public AppAboutActivity() {
        title = "关于我们";
        textId = R.string.app_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.app_info_text)).append("\n版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
