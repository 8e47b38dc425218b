/*
 * Registers the printing bridge with React Native: one list holding the PrintModule,
 * LocalPrintControlModule, LocalPrintManageModule and ScaleModule native modules, each built with
 * the same application context and exposed under its getName value.
 */
package com.ralmenex.print.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralmenex.scale.ScaleModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class PrintReactPackage implements ReactPackage {
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        final List<NativeModule> modules = new ArrayList<>();
        modules.add(new PrintModule(reactContext));
        modules.add(new LocalPrintControlModule(reactContext));
        modules.add(new LocalPrintManageModule(reactContext));
        modules.add(new ScaleModule(reactContext));
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // No custom views are provided, so an immutable empty list is returned.
        return Collections.emptyList();
    }
}
