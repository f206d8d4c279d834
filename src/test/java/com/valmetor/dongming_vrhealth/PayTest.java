/*
 * Robolectric tests of the pay screen, run against the stub backend and the stub Alipay PayTask.
 * pay() saves two vipInfo rows and a PayInfo row whose RSA_PRIVATE is the given key, then opens
 * PayActivity. It checks that the one-month plan is preselected at ￥10.0, taps pay, and waits
 * until a toast appears. Each test varies the key or the PayTask result status, then checks the
 * toast, whether the screen finishes, and the user's VIP flag and expiry. The last test signs an
 * order directly through PayInfo and verifies it with the public half of the same RSA pair.
 */
package com.valmetor.dongming_vrhealth;

import static com.valmetor.dongming_vrhealth.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.Spinner;

import com.alipay.sdk.app.PayTask;
import com.avos.avoscloud.AVUser;
import com.valmetor.dongming_vrhealth.utils.PayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * One RSA pair is made for the whole class, so the private key stored as the merchant key and
     * the public key used to verify always belong together.
     */
    static final KeyPair KEYS = keys();

    /**
     * Wraps the checked NoSuchAlgorithmException in an AssertionError, because a static field
     * initializer cannot throw a checked exception.
     */
    static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * key goes into PayInfo.RSA_PRIVATE unchanged; callers pass a Base64 PKCS#8 key, a non-key
     * string or an empty string to pick the path under test.
     */
    static PayActivity pay(String key) {
        home();
        save("vipInfo", "vipName", "一年", "vipDesc", "365天", "vipPrice", 100);
        save("vipInfo", "vipName", "一个月", "vipDesc", "30天", "vipPrice", 10);
        save("PayInfo", "PARTNER", "2088", "SELLER", "pay@example.com", "RSA_PRIVATE", key);
        PayActivity pay = Robolectric.setupActivity(PayActivity.class);
        idle();
        assertEquals("一个月", ((Spinner) pay.findViewById(R.id.pay_spinner)).getSelectedItem());
        assertEquals("￥10.0", text(pay, R.id.pay_price_value));
        pay.findViewById(R.id.pay_action).performClick();
        // The result of the click is not ready at once, so the test blocks until some toast is
        // shown, which every caller then reads.
        await(() -> toast() != null);
        return pay;
    }

    @Test
    public void unpaidLeavesUserAsTheyWere() {
        // No status was set, so the stub PayTask answers 6001 and this runs the unpaid path.
        pay(Base64.encodeToString(KEYS.getPrivate().getEncoded(), Base64.DEFAULT));
        assertEquals("支付失败", toast());
        assertFalse(AVUser.getCurrentUser().getBoolean("isVIP"));
    }

    @Test
    public void paidFirstPlanMakesVipForOneMonth() {
        // 9000 is the success status in the result string; the finally puts back the stub's static
        // default 6001 so later tests in the same JVM are unpaid again.
        PayTask.setResultStatus("9000");
        try {
            PayActivity pay = pay(Base64.encodeToString(KEYS.getPrivate().getEncoded(), Base64.DEFAULT));
            assertEquals("支付成功", toast());
            assertEquals(HomeActivity.PAY_RESULT_SUCCESS, shadowOf(pay).getResultCode());
            assertTrue(pay.isFinishing());
        } finally {
            PayTask.setResultStatus("6001");
        }
        // A fresh login replaces the current user with one loaded from the store, so the checks
        // below read what the pay flow saved.
        login(PHONE, "pw");
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        assertTrue(AVUser.getCurrentUser().getBoolean("isVIP"));
        // vipValidity must be one month from now within 60000 ms, one minute, which allows for the
        // time the test itself takes.
        assertTrue(Math.abs(AVUser.getCurrentUser().getDate("vipValidity").getTime() - month.getTimeInMillis()) < 60000);
    }

    @Test
    public void failedSignatureIsShownAndScreenStays() {
        // "not-a-key" cannot be decoded as a private key, so signing fails and the activity must
        // stay open.
        PayActivity pay = pay("not-a-key");
        assertEquals("签名失败！", toast());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void emptyPayInfoWarnsAndCloses() {
        // An empty RSA_PRIVATE leads to a warning dialog, and confirming it with the positive
        // button must finish the activity.
        PayActivity pay = pay("");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void orderIsSignedWithTheMerchantKey() throws Exception {
        PayInfo info = new PayInfo();
        info.PARTNER = "2088";
        info.SELLER = "pay@example.com";
        info.RSA_PRIVATE = Base64.encodeToString(KEYS.getPrivate().getEncoded(), Base64.DEFAULT);
        // Arguments are subject, body and total fee, in that order, as the asserted fields below
        // show.
        String order = info.getOrderInfo("一个月", "30天", "10.0");
        assertTrue(order.startsWith("partner=\"2088\"&seller_id=\"pay@example.com\"&out_trade_no=\""));
        assertTrue(order.contains("&subject=\"一个月\"&body=\"30天\"&total_fee=\"10.0\"&service="));
        // verify only passes if sign returns a Base64 SHA1withRSA signature over exactly the UTF-8
        // bytes of the order string.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(order.getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(info.sign(order), Base64.DEFAULT)));
    }
}
