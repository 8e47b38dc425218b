/*
 * Registers four native modules with React Native, each built with the bridge's application
 * context: environment, speech synthesis, speech recognition (Asr) and bundle update. The package
 * provides no custom views.
 */
package com.ralmenex.reactpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralmenex.reactpackage.module.AsrModule;
import com.ralmenex.reactpackage.module.EnvNativeModule;
import com.ralmenex.reactpackage.module.SpeechSynthesizeModule;
import com.ralmenex.reactpackage.module.UpdateBundleModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so no entries can be added to it afterwards.
        return Arrays.asList(
                new EnvNativeModule(reactContext),
                new SpeechSynthesizeModule(reactContext),
                new AsrModule(reactContext),
                new UpdateBundleModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list tells React Native that this package adds no view managers.
        return new ArrayList<>(0);
    }
}
