/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.avos.avoscloud.callback.AVServerDateCallback;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AVOSCloud {

    /** The last SMS code sent to each phone. */
    static final Map<String, String> smsCodes = new HashMap<String, String>();

    /** Each app start begins with an empty store. */
    public static void initialize(Context context, String appId, String appKey) {
        // appId and appKey are ignored, and the current user is logged out, which LeanCloud's
        // initialize does not do.
        AVObject.store.clear();
        AVFile.served.clear();
        AVUser.passwords.clear();
        AVUser.logOut();
        smsCodes.clear();
    }

    /** The log under tag SMS is the phone's inbox. */
    static void sendSMSCode(String phone) {
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        smsCodes.put(phone, code);
        Log.i("SMS", phone + ": " + code);
    }

    public static void requestSMSCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
        sendSMSCode(phone);
        post(new Runnable() {
            public void run() {
                callback.done(null);
            }
        });
    }

    public static void getServerDateInBackground(final AVServerDateCallback callback) {
        // The device clock stands in for server time.
        final Date date = new Date();
        post(new Runnable() {
            public void run() {
                callback.done(date, null);
            }
        });
    }

    /** Callbacks arrive on the main thread after the call returns. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
