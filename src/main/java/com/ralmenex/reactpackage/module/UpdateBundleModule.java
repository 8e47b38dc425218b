/*
 * Exposes an updateBundle module whose single call hands a bundle URL and release version to the
 * ReactNativeAutoUpdater singleton, built from the application's base context.
 */
package com.ralmenex.reactpackage.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralmenex.MainApplication;
import com.ralmenex.ReactNativeAutoUpdater;

import javax.annotation.Nonnull;

public class UpdateBundleModule extends ReactContextBaseJavaModule {
    public UpdateBundleModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void downloadBundleFromUrl(String url, int releaseVersion){
        // Nothing is returned to JavaScript, so neither the result nor any error reaches the
        // caller.
        ReactNativeAutoUpdater.getInstance(MainApplication.getInstance().getBaseContext()).downloadBundle(url, releaseVersion);
    }

    @Nonnull
    @Override
    public String getName() {
        return "updateBundle";
    }
}
