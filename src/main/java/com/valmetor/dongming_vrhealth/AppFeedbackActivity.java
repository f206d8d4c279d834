/*
 * Collects free-text feedback and saves it to the backend as a Feedback object holding the text
 * and the signed-in user's objectId. Both the back and send buttons arrive at onClick and are told
 * apart by view id; no listener is attached in this code. A successful save closes the screen,
 * while a failed one keeps it open with the typed text.
 */
package com.valmetor.dongming_vrhealth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

/**
 * 意见反馈: saves a Feedback object with the content and the user's id
 */
public class AppFeedbackActivity extends AppCompatActivity {

    private EditText contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_feedback);
        contentText = (EditText) findViewById(R.id.feedback_content);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.app_info_back) {
            finish();
        } else if (view.getId() == R.id.feedback_send) {
            String content = contentText.getText().toString();
            // isEmpty rejects only the empty string, so text of just spaces passes and is saved.
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            AVObject feedback = new AVObject("Feedback");
            feedback.put("content", content);
            // The user is stored as a plain objectId string, not as a pointer to the user object.
            feedback.put("userId", AVUser.getCurrentUser().getObjectId());
            // The callback runs once the background save ends; only success finishes the activity,
            // so a failed send keeps the text for another try.
            feedback.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        Toast.makeText(AppFeedbackActivity.this, "反馈成功，谢谢！", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(AppFeedbackActivity.this, "反馈失败，请稍后重试！" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
