/*
 * Stand-in for the Alipay SDK's PayTask (billing can't be had here). It takes no payment: every
 * order is answered unpaid (6001, cancelled) unless a test's own call to setResultStatus has set
 * another status. Nothing in the app sets it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /**
     * Ignores both arguments; Alipay's real PayTask opens a payment.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
