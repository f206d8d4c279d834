/*
 * Sets up process-wide services once at app start: the image loader with its default
 * configuration, which the adapters' ImageLoader.getInstance() calls depend on, and the cloud SDK
 * with the app id and key taken from string resources.
 */
package com.valmetor.dongming_vrhealth;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class VRHealthApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AVOSCloud.initialize(this, getString(R.string.avos_app_id), getString(R.string.avos_app_key));
    }
}
