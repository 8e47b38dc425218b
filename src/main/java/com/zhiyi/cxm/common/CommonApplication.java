/*
 * Application base class that keeps itself in a static field so code without a Context can reach
 * it. It also answers two questions about the installed package: the ENV_NAME meta-data value, and
 * whether any signing certificate carries the Android debug subject. Both read the package manager
 * on each call and return null or false when the lookup fails, logging through LogUtil.
 */
package com.zhiyi.cxm.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zhiyi.cxm.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class CommonApplication extends Application {

    private static final String TAG = "CommonApplication";

    /**
     * Compared with each certificate's subject; a match on this distinguished name alone makes
     * isDebugSignature true.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Null until attachBaseContext runs for this process.
     */
    private static CommonApplication instance;

    public static CommonApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is attached first, so the instance published below already has a
        // working Context.
        super.attachBaseContext(base);
        // Set before onCreate: static initialisers elsewhere read it.
        instance = this;
    }

    /**
     * The environment name from the manifest meta-data ENV_NAME (dev/test/prep/portal).
     */
    public String getEnv() {
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; a missing ENV_NAME key
            // also ends in null.
            if (appInfo.metaData != null) {
                return appInfo.metaData.getString("ENV_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getEnv fail.", e);
        }
        return null;
    }

    /**
     * True when the app is signed with the Android debug certificate.
     */
    @SuppressWarnings("deprecation")
    public boolean isDebugSignature() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null) {
                return false;
            }
            // Each signature's bytes are parsed as an X.509 certificate; a parse failure falls to
            // the catch and gives false.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Signature signature : packageInfo.signatures) {
                X509Certificate cert = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                // One matching certificate among several is enough.
                if (DEBUG_DN.equals(cert.getSubjectX500Principal())) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isDebugSignature fail.", e);
        }
        return false;
    }
}
