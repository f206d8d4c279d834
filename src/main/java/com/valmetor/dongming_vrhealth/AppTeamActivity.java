/*
 * Shows a titled block of text in the shared info layout. Subclasses set title and textId in their
 * constructors, which run before onCreate reads these fields.
 */
package com.valmetor.dongming_vrhealth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * 团队介绍; the other information screens change only their title and text
 */
public class AppTeamActivity extends AppCompatActivity {

    String title = "团队介绍";
    /**
     * A string resource id, passed to setText(int) so the text is looked up from resources rather
     * than used as a number.
     */
    int textId = R.string.app_team_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        ((TextView) findViewById(R.id.app_info_title)).setText(title);
        ((TextView) findViewById(R.id.app_info_text)).setText(textId);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.app_info_back) {
            finish();
        }
    }
}
