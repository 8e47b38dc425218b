/*
 * Returns the device brand and model straight from the android.os.Build fields, with no
 * formatting.
 */
package com.ralmenex.utils;

import android.os.Build;

public class SystemInfoUtils {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
