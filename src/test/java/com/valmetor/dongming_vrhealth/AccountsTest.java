/*
 * Exercises login, sign-up and password reset end to end under Robolectric. The tests type into
 * the screens' fields and click their buttons through the Backend helpers, then check the toast,
 * the next started activity, the signed-in user and the saved preferences. Tests that need an
 * existing account seed it with user(...) first. The refusal tests confirm that each screen
 * validates phone, then code, then password.
 */
package com.valmetor.dongming_vrhealth;

import static com.valmetor.dongming_vrhealth.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.AVUser;
import com.valmetor.dongming_vrhealth.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Starts a fresh LoginActivity for every attempt, so one try's state never carries into the
     * next; click also idles the looper, so the login callback has run by the time this returns.
     */
    LoginActivity loginAs(String phone, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_usernameEdit, phone);
        type(login, R.id.login_passwordEdit, password);
        click(login, R.id.login_loginBtn);
        return login;
    }

    @Test
    public void logInRemembersPhoneAndOpensHome() {
        user(PHONE, "secret");
        LoginActivity login = loginAs(PHONE, "secret");
        assertEquals(HomeActivity.class.getName(), nextClass(login));
        assertTrue(login.isFinishing());
        assertEquals(PHONE, AVUser.getCurrentUser().getMobilePhoneNumber());
        // Login must store the phone under user_phone in HomeActivity's preferences, and both the
        // login and reset screens must prefill it.
        assertEquals(PHONE, prefs(HomeActivity.DB_SYSTEM_NAME).getString("user_phone", null));
        assertEquals(PHONE, text(Robolectric.setupActivity(LoginActivity.class), R.id.login_usernameEdit));
        assertEquals(PHONE, text(Robolectric.setupActivity(ForgetPasswordActivity.class), R.id.forget_phone));

        // A second login screen checks the forget and sign-up links; each nextClass call consumes
        // one started intent.
        LoginActivity other = Robolectric.setupActivity(LoginActivity.class);
        click(other, R.id.login_forgetBtn);
        assertEquals(ForgetPasswordActivity.class.getName(), nextClass(other));
        click(other, R.id.login_signupBtn);
        assertEquals(SignUpActivity.class.getName(), nextClass(other));
    }

    @Test
    public void logInRefusesInOrder() {
        user(PHONE, "secret");
        // Each attempt leaves one field bad, so each toast shows which check comes first.
        loginAs("", "");
        assertEquals("手机号不能为空", toast());
        loginAs(PHONE, "");
        assertEquals("密码不能为空", toast());
        // 23812345678 has the right length but starts with 2, so only the format check rejects it.
        loginAs("23812345678", "secret");
        assertEquals("手机号不合法", toast());
        LoginActivity login = loginAs(PHONE, "wrong");
        assertTrue(toast().startsWith("登录失败！"));
        assertNull(nextClass(login));
        // A wrong password must leave nobody signed in and start nothing.
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void checkPhoneNumber() {
        assertTrue(AppUtils.checkPhoneNumber("19912345678"));
        // The cases are null, empty, a second digit of 2, ten digits, twelve digits and a trailing
        // letter.
        for (String phone : new String[]{null, "", "12812345678", "1381234567", "138123456789", "1381234567a"}) {
            assertFalse(phone, AppUtils.checkPhoneNumber(phone));
        }
    }

    @Test
    public void signUpWithCodeThenLogInWithPassword() {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        type(signUp, R.id.forget_phone, PHONE);
        click(signUp, R.id.signup_send);
        // Sending a code disables the button and starts a countdown on it.
        assertFalse(signUp.findViewById(R.id.signup_send).isEnabled());
        assertEquals("验证码已发送", toast());
        // idleFor moves the paused main looper's clock forward one second, running the countdown's
        // first tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", text(signUp, R.id.signup_send));

        type(signUp, R.id.forget_valite, smsCode());
        type(signUp, R.id.forget_password, "newpass");
        click(signUp, R.id.signup_actionBtn);
        assertEquals(HomeActivity.class.getName(), nextClass(signUp));
        assertEquals(PHONE, AVUser.getCurrentUser().getMobilePhoneNumber());

        // Logging out and then logging in with the password chosen at sign-up shows that the
        // password was stored.
        AVUser.logOut();
        assertEquals(HomeActivity.class.getName(), nextClass(loginAs(PHONE, "newpass")));
    }

    @Test
    public void signUpRefusesEmptyFieldsAndWrongCode() {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        click(signUp, R.id.signup_actionBtn);
        assertEquals("手机号不能为空", toast());
        type(signUp, R.id.forget_phone, PHONE);
        click(signUp, R.id.signup_actionBtn);
        assertEquals("验证码不能为空", toast());
        // Any six digits pass the empty check, because the code is checked only after the
        // password.
        type(signUp, R.id.forget_valite, "000000");
        click(signUp, R.id.signup_actionBtn);
        assertEquals("密码不能为空", toast());
        click(signUp, R.id.signup_send);
        // Picks a code that is sure to differ from the one actually sent.
        type(signUp, R.id.forget_valite, smsCode().equals("000000") ? "000001" : "000000");
        type(signUp, R.id.forget_password, "pw");
        click(signUp, R.id.signup_actionBtn);
        assertTrue(toast().startsWith("注册失败"));
        assertNull(nextClass(signUp));
    }

    @Test
    public void resetForgottenPassword() {
        user(PHONE, "old");
        ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
        type(forget, R.id.forget_phone, PHONE);
        click(forget, R.id.forget_send);
        assertFalse(forget.findViewById(R.id.forget_send).isEnabled());
        type(forget, R.id.forget_valite, smsCode());
        type(forget, R.id.forget_password, "new");
        click(forget, R.id.forget_commit);
        assertEquals("密码修改成功!", toast());
        assertTrue(forget.isFinishing());

        // The old password must stop working after the reset.
        assertNull(nextClass(loginAs(PHONE, "old")));
        assertEquals(HomeActivity.class.getName(), nextClass(loginAs(PHONE, "new")));
    }

    @Test
    public void resetRefusesUnknownPhoneEmptyFieldsAndWrongCode() {
        ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
        // 13900000000 has no seeded user, so sending a code fails and the button stays enabled
        // with its original label.
        type(forget, R.id.forget_phone, "13900000000");
        click(forget, R.id.forget_send);
        assertTrue(forget.findViewById(R.id.forget_send).isEnabled());
        assertEquals("验证码", text(forget, R.id.forget_send));
        assertTrue(toast().startsWith("验证码发送失败"));

        type(forget, R.id.forget_phone, "");
        click(forget, R.id.forget_commit);
        assertEquals("手机号不能为空", toast());
        type(forget, R.id.forget_phone, PHONE);
        click(forget, R.id.forget_commit);
        assertEquals("验证码不能为空", toast());
        // No code was sent for PHONE and no user was seeded here, so the final commit fails and
        // the screen stays open.
        type(forget, R.id.forget_valite, "123456");
        click(forget, R.id.forget_commit);
        assertEquals("密码不能为空", toast());
        type(forget, R.id.forget_password, "new");
        click(forget, R.id.forget_commit);
        assertTrue(toast().startsWith("密码修改失败"));
        assertFalse(forget.isFinishing());
    }
}
