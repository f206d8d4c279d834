/*
 * Returns a fixed relative download folder path with no leading or trailing slash.
 */
package com.valmetor.dongming_vrhealth.utils;

public class FileUtil {

    /**
     * 下载目录, under the public external storage
     */
    public static String getDownloadPath(){
        return "vr_health/download";
    }
}
