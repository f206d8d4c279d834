/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

/** Accounts by mobile phone number; passwords are kept apart from the fields, by objectId. */
public class AVUser extends AVObject {

    static final Map<String, String> passwords = new HashMap<String, String>();
    /**
     * Held only in memory and cleared by AVOSCloud.initialize, while LeanCloud keeps the logged-in
     * user on disk across app starts.
     */
    private static AVUser currentUser;
    private String password;

    public AVUser() {
        super("_User");
    }

    public static AVUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    void save() {
        super.save();
        if (password != null) {
            passwords.put(objectId, password);
            password = null;
        }
    }

    static AVUser findByPhone(String phone) {
        for (Map.Entry<String, Map<String, Object>> row : table("_User").entrySet()) {
            if (phone.equals(row.getValue().get("mobilePhoneNumber"))) {
                return (AVUser) load("_User", row.getKey());
            }
        }
        return null;
    }

    private static void deliver(final LogInCallback<AVUser> callback, final AVUser user, final AVException e) {
        if (e == null) {
            currentUser = user;
        }
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e == null ? user : null, e);
            }
        });
    }

    private static void deliver(final UpdatePasswordCallback callback, final AVException e) {
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    public static void loginByMobilePhoneNumberInBackground(String phone, String password, LogInCallback<AVUser> callback) {
        AVUser user = findByPhone(phone);
        boolean matches = user != null && password.equals(passwords.get(user.objectId));
        deliver(callback, user, matches ? null : new AVException(210, "The username and password mismatch."));
    }

    /** Accepts only the last code sent to the phone; creates the user when the phone is new. */
    public static void signUpOrLoginByMobilePhoneInBackground(String phone, String smsCode, LogInCallback<AVUser> callback) {
        if (!smsCode.equals(AVOSCloud.smsCodes.get(phone))) {
            deliver(callback, null, new AVException(603, "Invalid SMS code."));
            return;
        }
        AVOSCloud.smsCodes.remove(phone);
        AVUser user = findByPhone(phone);
        if (user == null) {
            user = new AVUser();
            user.put("mobilePhoneNumber", phone);
            user.save();
        }
        deliver(callback, user, null);
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
        final AVException e = findByPhone(phone) == null ? new AVException(213, "Mobile phone number not found.") : null;
        if (e == null) {
            AVOSCloud.sendSMSCode(phone);
        }
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    /** Sets the password of the user to whose phone this code was sent last. */
    public static void resetPasswordBySmsCodeInBackground(String smsCode, String newPassword, UpdatePasswordCallback callback) {
        for (Map.Entry<String, String> sent : AVOSCloud.smsCodes.entrySet()) {
            AVUser user = findByPhone(sent.getKey());
            if (sent.getValue().equals(smsCode) && user != null) {
                AVOSCloud.smsCodes.remove(sent.getKey());
                passwords.put(user.objectId, newPassword);
                deliver(callback, null);
                return;
            }
        }
        deliver(callback, new AVException(603, "Invalid SMS code."));
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword, UpdatePasswordCallback callback) {
        // Checks only this object's stored password; LeanCloud also requires the user to be logged
        // in.
        if (!oldPassword.equals(passwords.get(objectId))) {
            deliver(callback, new AVException(210, "The old password is wrong."));
            return;
        }
        passwords.put(objectId, newPassword);
        deliver(callback, null);
    }
}
