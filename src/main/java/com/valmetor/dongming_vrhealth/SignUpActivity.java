/*
 * Registers or logs in a user by phone number plus SMS code through AVUser, then sets the typed
 * password and opens HomeActivity. onClick dispatches on view id between submit, cancel and
 * send-code. Sending a code validates the phone, disables the send button and starts a 60-second
 * SMSCountDown that shows the remaining seconds on that button and re-enables it at the end.
 * onDestroy cancels the timer.
 */
package com.valmetor.dongming_vrhealth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.valmetor.dongming_vrhealth.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignUpActivity extends AppCompatActivity {

    private EditText phoneText;
    private EditText passwordText;
    private EditText smsCodeText;

    private ProgressDialog m_pDialog;

    private Button sendBtn;
    /**
     * Null until the first code request; each request replaces it.
     */
    private SMSCountDown smsCountDown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        sendBtn = (Button) findViewById(R.id.signup_send);

        phoneText = (EditText) findViewById(R.id.forget_phone);
        passwordText = (EditText) findViewById(R.id.forget_password);
        smsCodeText = (EditText) findViewById(R.id.forget_valite);
    }

    public void onClick(View v){

        if(v.getId()==R.id.signup_actionBtn){

            String phone = phoneText.getText().toString();
            final String password = passwordText.getText().toString();
            String code = smsCodeText.getText().toString();

            // Checks run phone, then code, then password, and only the first empty field gets a
            // toast.
            if(TextUtils.isEmpty(phone)){
                Toast.makeText(SignUpActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
            }else if(TextUtils.isEmpty(code)){
                Toast.makeText(SignUpActivity.this,"验证码不能为空",Toast.LENGTH_SHORT).show();
            }else if(TextUtils.isEmpty(password)){
                Toast.makeText(SignUpActivity.this,"密码不能为空",Toast.LENGTH_SHORT).show();
            }else{
                m_pDialog = new ProgressDialog(this);
                m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_pDialog.setTitle("提示");
                m_pDialog.setMessage("正在注册...");
                m_pDialog.setIndeterminate(true);
                m_pDialog.setCancelable(false);
                m_pDialog.show();
                // The same call creates the account for an unknown number or logs in an existing
                // one, as long as the SMS code matches.
                AVUser.signUpOrLoginByMobilePhoneInBackground(phone, code,new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser avUser, AVException e) {
                        m_pDialog.dismiss();
                        if (e == null) {
                            // The password is saved in the background with no callback, and
                            // HomeActivity starts without waiting for that save.
                            avUser.setPassword(password);
                            avUser.saveInBackground();
                            Intent i = new Intent();
                            i.setClass(SignUpActivity.this, HomeActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(SignUpActivity.this, "注册失败，请稍后重试！1", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }

        }else if(v.getId()==R.id.forget_cancelBtn){

            finish();

        }else if(v.getId()==R.id.signup_send){
            String phone = phoneText.getText().toString();

            if(TextUtils.isEmpty(phone)){
                Toast.makeText(SignUpActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
            }else if(!AppUtils.checkPhoneNumber(phone)){
                Toast.makeText(this,"手机号不合法",Toast.LENGTH_SHORT).show();
            }else{
                // Disabled before the request is sent, so repeated taps cannot resend during the
                // countdown; only onFinish turns it back on.
                v.setEnabled(false);

                // 60000 ms total with a 1000 ms tick. The countdown runs even when the SMS request
                // later fails.
                smsCountDown = new SMSCountDown(60000,1000);
                smsCountDown.start();

                AVOSCloud.requestSMSCodeInBackground(phone, new RequestMobileCodeCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {

                            Toast.makeText(getBaseContext(), "验证码已发送", Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(getBaseContext(), "验证码发送失败！ "+e.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    }
                });

            }

        }
    }

    /**
     * Builds "vh_" followed by the eight-digit yyyyMMdd date and then the millisecond timestamp of
     * the same Date.
     */
    private String createUserName(Date date){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        return "vh_"+sdf.format(date)+date.getTime();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they do not update sendBtn after the activity is gone.
        if (smsCountDown != null) smsCountDown.cancel();
    }

    public class SMSCountDown extends CountDownTimer{

        public SMSCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 45500 ms left displays "45s".
            sendBtn.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // Restores the button's label and lets the user request a new code.
            sendBtn.setText("验证码");
            sendBtn.setEnabled(true);
        }
    };
}
