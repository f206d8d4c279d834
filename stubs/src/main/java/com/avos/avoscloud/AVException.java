/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud;

public class AVException extends Exception {
    /**
     * The code is dropped; LeanCloud's keeps it for getCode.
     */
    public AVException(int code, String message) {
        super(message);
    }
}
