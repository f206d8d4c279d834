/*
 * Builds a public-folder download destination as the folder for dirType plus subPath, creating the
 * folder first, and returns the request for chaining.
 */
package com.valmetor.dongming_vrhealth;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The app targets SDK 23, for which Android keeps legacy external storage: a download may go to
 * any public folder (vr_health/download). Robolectric's shadow applies the SDK 29 rule to every
 * app; this one does what the platform does for a legacy app.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageDownloadRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        // Creates the folder first, so the destination path exists.
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        // Returns the real request, so chained builder calls keep working.
        return request;
    }
}
