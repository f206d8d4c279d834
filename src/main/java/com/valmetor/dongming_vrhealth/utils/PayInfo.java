/*
 * Builds a signed payment request. setPayInfo loads the merchant partner id, seller id and Base64
 * private key from a backend row; getOrderInfo composes the quoted key=value order string with a
 * fresh trade number; sign signs whatever string it is given. The fields are read as they stand,
 * so setPayInfo must run before getOrderInfo or sign.
 */
package com.valmetor.dongming_vrhealth.utils;

import android.util.Base64;

import com.avos.avoscloud.AVObject;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 支付信息: the merchant's keys from the PayInfo row, the order string and its RSA signature
 */
public class PayInfo {

    public String PARTNER;
    public String SELLER;
    public String RSA_PRIVATE;

    public void setPayInfo(AVObject payObject) {
        PARTNER = payObject.getString("PARTNER");
        SELLER = payObject.getString("SELLER");
        RSA_PRIVATE = payObject.getString("RSA_PRIVATE");
    }

    /**
     * 创建订单信息
     */
    public String getOrderInfo(String subject, String body, String price) {
        // Each value is wrapped in double quotes and the pairs are joined by &; for example,
        // subject VR, body x and price 0.01 give …&subject="VR"&body="x"&total_fee="0.01"…,
        // followed by the three fixed pairs.
        return "partner=\"" + PARTNER + "\""
                + "&seller_id=\"" + SELLER + "\""
                + "&out_trade_no=\"" + getOutTradeNo() + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + price + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\"";
    }

    /**
     * 商户订单号: time and a random number
     */
    private String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        // Ten digits from month to second, followed by a number from 0 to 99999 with no padding,
        // so the trade number is 11 to 15 characters long.
        return format.format(new Date()) + new Random().nextInt(100000);
    }

    /**
     * SHA1withRSA under the PKCS#8 private key, Base64 encoded; null when it fails
     */
    public String sign(String content) {
        try {
            // Base64.DEFAULT decoding tolerates line breaks in the stored key. The bytes must form
            // a PKCS#8 RSA key, or generatePrivate throws and null is returned.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 signature on one line with no newlines.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSignType() {
        return "sign_type=\"RSA\"";
    }
}
