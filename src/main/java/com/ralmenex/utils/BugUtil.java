/*
 * Configures Bugly crash reporting according to the app's environment, and forwards tagged log
 * lines to BuglyLog. Callers reach both through one shared instance.
 */
package com.ralmenex.utils;

import android.os.Build;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.zhiyi.cxm.common.CommonApplication;

public class BugUtil {
    private static BugUtil inst = new BugUtil();

    public static BugUtil getInstance() {
        return inst;
    }

    public void init() {
        String appId;
        boolean mIsDebug;
        // The "portal" environment selects the release app id with debug mode off. Any other
        // value, including null, selects the debug id with debug mode on.
        if ("portal".equals(CommonApplication.getInstance().getEnv())) {
            appId = "YOUR_BUGLY_APP_ID_PORTAL";
            mIsDebug = false;
        } else {
            appId = "YOUR_BUGLY_APP_ID_DEBUG";
            mIsDebug = true;
        }

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(CommonApplication.getInstance());
        strategy.setDeviceModel(Build.MODEL);
        // Each report is tagged with the environment string as its channel and with the device id
        // from CaiXMUtil.
        strategy.setAppChannel(CommonApplication.getInstance().getEnv());
        strategy.setDeviceID(CaiXMUtil.getDeviceId(CommonApplication.getInstance()));

        // 初始化Bugly
        CrashReport.initCrashReport(CommonApplication.getInstance(), appId, mIsDebug, strategy);
    }


    /**
     * These methods pass the tag and message to BuglyLog unchanged.
     */
    public void d(String tag, String msg) {
        BuglyLog.d(tag, msg);
    }

    public void w(String tag, String msg) {
        BuglyLog.w(tag, msg);
    }

    public void e(String tag, String msg, Throwable e) {
        BuglyLog.e(tag, msg, e);
    }

    public void e(String tag, String msg) {
        BuglyLog.e(tag, msg);
    }
}
