/*
 * Stateless static helper for checking mobile numbers.
 */
package com.valmetor.dongming_vrhealth.utils;

public class AppUtils {

    /**
     * 手机号校验: 11 digits, 1 then 3-9, then 9 more digits
     */
    public static boolean checkPhoneNumber(String phone){
        // matches needs the whole string to fit, so 13812345678 passes but 138123456789 fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
