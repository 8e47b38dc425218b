package com.ralmenex.utils;

import android.content.Context;
import android.provider.Settings;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class CaiXMUtil {

    /**
     * The ANDROID_ID of the device.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isWXAppInstalled(Context context) {
        return createWXAPI(context).isWXAppInstalled();
    }

    /**
     * True when the installed WeChat supports the pay API.
     */
    public static boolean isWXAppSupportedPay(Context context) {
        return createWXAPI(context).getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    // Same as EnvNativeModule.wxPay: no app id at creation.
    private static IWXAPI createWXAPI(Context context) {
        return WXAPIFactory.createWXAPI(context, null);
    }
}
