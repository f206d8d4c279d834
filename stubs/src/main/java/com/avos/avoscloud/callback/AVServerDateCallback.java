/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud.callback;

import com.avos.avoscloud.AVException;

import java.util.Date;

public abstract class AVServerDateCallback {
    public abstract void done(Date date, AVException e);
}
