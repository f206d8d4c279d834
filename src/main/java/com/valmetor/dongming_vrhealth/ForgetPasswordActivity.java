/*
 * Resets a forgotten password with an SMS code through AVUser. The send button checks the phone
 * number, disables itself behind a 60 second countdown and asks the service to text a reset code;
 * on failure the countdown stops and the button comes back at once. The commit button checks that
 * phone, code and new password are filled in, shows a spinner that cannot be cancelled, and calls
 * the reset with the code and password, closing the screen on success. The phone field is
 * prefilled from user_phone in HomeActivity's preferences, which LoginActivity writes after a
 * successful login.
 */
package com.valmetor.dongming_vrhealth;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.valmetor.dongming_vrhealth.utils.AppUtils;

public class ForgetPasswordActivity extends AppCompatActivity {

    private ProgressDialog m_pDialog;
    private EditText phoneText,smsCodeText,passwordText;

    private Button sendBtn,commitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        phoneText = (EditText) findViewById(R.id.forget_phone);
        smsCodeText = (EditText) findViewById(R.id.forget_valite);
        passwordText = (EditText) findViewById(R.id.forget_password);
        sendBtn = (Button) findViewById(R.id.forget_send);
        commitBtn = (Button) findViewById(R.id.forget_commit);

        SharedPreferences sharedPreferences = getSharedPreferences(HomeActivity.DB_SYSTEM_NAME,
                MODE_PRIVATE);
        String phone = sharedPreferences.getString("user_phone",null);
        // The field is left blank when no phone was saved or the saved value is empty.
        if(!TextUtils.isEmpty(phone)){
            phoneText.setText(phone);
        }
    }

    public void onClick(View view){
        if(view.getId() == R.id.forget_cancelBtn){
            finish();
        }else if(view.getId() == R.id.forget_send){
            final String phone = phoneText.getText().toString();
            if(TextUtils.isEmpty(phone)){
                Toast.makeText(ForgetPasswordActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
            }else if(!AppUtils.checkPhoneNumber(phone)){
                Toast.makeText(ForgetPasswordActivity.this,"手机号不合法",Toast.LENGTH_SHORT).show();
            }else{
                // The button stays disabled until the countdown's onFinish or a failed request
                // enables it again.
                view.setEnabled(false);
                // Runs for 60000 ms with a tick each 1000 ms, so the button shows seconds left.
                smsCountDown = new SMSCountDown(60000,1000);
                smsCountDown.start();
                AVUser.requestPasswordResetBySmsCodeInBackground(phone, new RequestMobileCodeCallback() {
                    public void done(AVException e) {
                        if(e == null){
                            Toast.makeText(ForgetPasswordActivity.this,"验证码已发送！",
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            // Cancelling stops further ticks, and calling onFinish directly
                            // restores the button label and enables it.
                            smsCountDown.cancel();
                            smsCountDown.onFinish();
                            sendBtn.setEnabled(true);
                            Toast.makeText(ForgetPasswordActivity.this,"验证码发送失败，请稍后重试！"+e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }else if(view.getId() == R.id.forget_commit){
            // The phone is only checked for emptiness here, and the reset request sends only the
            // code and the new password.
            String phone = phoneText.getText().toString();
            String password = passwordText.getText().toString();
            String smsCode = smsCodeText.getText().toString();
            if(TextUtils.isEmpty(phone)){
                Toast.makeText(ForgetPasswordActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
            }else if(TextUtils.isEmpty(smsCode)){
                Toast.makeText(ForgetPasswordActivity.this,"验证码不能为空",Toast.LENGTH_SHORT).show();
            }else if(TextUtils.isEmpty(password)){
                Toast.makeText(ForgetPasswordActivity.this,"密码不能为空",Toast.LENGTH_SHORT).show();
            }else{
                m_pDialog = new ProgressDialog(ForgetPasswordActivity.this);
                m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_pDialog.setTitle("提示");
                m_pDialog.setMessage("加载中...");
                m_pDialog.setIndeterminate(true);
                m_pDialog.setCancelable(false);
                m_pDialog.show();
                AVUser.resetPasswordBySmsCodeInBackground(smsCode, password, new UpdatePasswordCallback() {
                    @Override
                    public void done(AVException e) {
                        // The spinner is dismissed before either outcome is reported.
                        m_pDialog.dismiss();
                        if(e == null){
                            Toast.makeText(ForgetPasswordActivity.this,"密码修改成功!",Toast.LENGTH_SHORT).show();
                            finish();
                        }else{
                            Toast.makeText(ForgetPasswordActivity.this,"密码修改失败，请稍后重试！"+e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }

    /**
     * Kept in a field so the send failure callback and onDestroy can cancel the running countdown.
     */
    SMSCountDown smsCountDown;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from touching the button after the screen is gone.
        if (smsCountDown != null) smsCountDown.cancel();
    }

    public class SMSCountDown extends CountDownTimer{

        public SMSCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With 45300 ms left, integer division shows "45s".
            sendBtn.setText(millisUntilFinished/1000+"s");
        }

        @Override
        public void onFinish() {
            sendBtn.setText("验证码");
            sendBtn.setEnabled(true);
        }
    }

}
