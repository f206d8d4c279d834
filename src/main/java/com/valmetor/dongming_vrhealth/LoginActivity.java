/*
 * Logs a user in with phone number and password through AVUser. Input is checked in order for an
 * empty phone, an empty password and then phone format, and only the first failure is shown. A
 * valid attempt shows a spinner that cannot be cancelled; on success the phone is saved as
 * user_phone in HomeActivity's preferences, which prefills the phone field here and on the reset
 * screen, then HomeActivity opens and this screen finishes. Other buttons open the password reset
 * and sign-up screens with a slide animation.
 */
package com.valmetor.dongming_vrhealth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.valmetor.dongming_vrhealth.utils.AppUtils;

public class LoginActivity extends AppCompatActivity {

    private EditText phoneText,passwordText;
    ProgressDialog m_pDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phoneText = (EditText) findViewById(R.id.login_usernameEdit);
        passwordText = (EditText) findViewById(R.id.login_passwordEdit);

        SharedPreferences sharedPreferences = getSharedPreferences(HomeActivity.DB_SYSTEM_NAME,
                MODE_PRIVATE);
        String phone = sharedPreferences.getString("user_phone",null);
        if(!TextUtils.isEmpty(phone)){
            phoneText.setText(phone);
        }

    }

    /**
     * Dispatches by view id; ids not listed do nothing.
     */
    public void onClick(View v){

        if(v.getId()==R.id.login_loginBtn){
            attemptLogin();
        }else if(v.getId() == R.id.login_forgetBtn){
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }else if(v.getId() == R.id.login_signupBtn) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, SignUpActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /*
     * 登录
     */
    void attemptLogin(){

        // Final so the login callback can store it after success.
        final String phone = phoneText.getText().toString();
        String password = passwordText.getText().toString();
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(LoginActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(password)){
            Toast.makeText(LoginActivity.this,"密码不能为空",Toast.LENGTH_SHORT).show();
        }else if(!AppUtils.checkPhoneNumber(phone)){
            Toast.makeText(LoginActivity.this,"手机号不合法",Toast.LENGTH_SHORT).show();
        }else{

            m_pDialog = new ProgressDialog(LoginActivity.this);
            m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_pDialog.setTitle("提示");
            m_pDialog.setMessage("登录中...");
            m_pDialog.setIndeterminate(true);
            m_pDialog.setCancelable(false);
            m_pDialog.show();

            //用手机号登录
            AVUser.loginByMobilePhoneNumberInBackground(phone, password,new LogInCallback<AVUser>() {
                public void done(AVUser user, AVException e) {
                    // The spinner closes before either outcome is handled.
                    m_pDialog.dismiss();
                    if (e == null) {
                        SharedPreferences sPreferences= getSharedPreferences(HomeActivity.DB_SYSTEM_NAME,MODE_PRIVATE);
                        // Saved only after a successful login.
                        sPreferences.edit().putString("user_phone",phone).commit();

                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent();
                        loginIntent.setClass(LoginActivity.this, HomeActivity.class);
                        startActivity(loginIntent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        // The password field is cleared before the screen finishes.
                        passwordText.setText("");
                        finish();

                    }else{
                        // On failure the screen stays open, with the service's message appended to
                        // the toast.
                        Toast.makeText(LoginActivity.this, "登录失败！"+e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
