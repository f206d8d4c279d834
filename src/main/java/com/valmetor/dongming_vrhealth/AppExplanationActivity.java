/*
 * Shows the usage instructions in the shared information screen; only the title and text resource
 * differ.
 */
package com.valmetor.dongming_vrhealth;

/**
 * 使用说明
 */
public class AppExplanationActivity extends AppTeamActivity {

    public AppExplanationActivity() {
        title = "使用说明";
        textId = R.string.app_explanation_text;
    }
}
