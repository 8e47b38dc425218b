/*
 * Application object that owns the React Native host and the app-wide print objects. onCreate
 * stores the static instance, loads native libraries, creates the print manager and the type 0
 * printer controller, then initialises BugUtil and, on a ThreadUtil worker, TTSUtil. The host
 * registers three React packages and starts from the bundle path that ReactNativeAutoUpdater
 * reports. sendEvent is how native code elsewhere, such as MainActivity and DatePickerActivity,
 * emits device events to JS.
 */
package com.ralmenex;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.ralmenex.print.PrintInstanceManage;
import com.ralmenex.print.PrintServiceFactory;
import com.ralmenex.print.controller.IPrinterController;
import com.ralmenex.print.reactnative.PrintReactPackage;
import com.ralmenex.reactpackage.CommonPackage;
import com.ralmenex.utils.BugUtil;
import com.ralmenex.utils.TTSUtil;
import com.zhiyi.cxm.common.CommonApplication;
import com.zhiyi.cxm.util.ThreadUtil;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class MainApplication extends CommonApplication implements ReactApplication {

    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static MainApplication instance;

    private PrintInstanceManage printInstanceManage;

    private IPrinterController printerController;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return isDebugSignature();
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(
                    new MainReactPackage(),
                    new CommonPackage(),
                    new PrintReactPackage()
            );
        }

        // The bundle that ReactNativeAutoUpdater downloaded, else the one in the assets.
        @Nullable
        @Override
        protected String getJSBundleFile() {
            return ReactNativeAutoUpdater.getInstance(MainApplication.this).getLatestJSCodeLocation();
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set straight after super, before the other setup steps, so code they reach that calls
        // getInstance already finds it.
        instance = this;
        // Native libraries must be loaded before React Native code runs.
        SoLoader.init(this, /* native exopackage */ false);
        printInstanceManage = new PrintInstanceManage();
        // This gives printerController a value, so getPrinterController is not null once onCreate
        // has finished.
        changePrinterController(0);
        BugUtil.getInstance().init();
        // With a bound method reference, TTSUtil.getInstance() is evaluated here on the calling
        // thread, and only init runs on the worker.
        ThreadUtil.getInstance().execute(TTSUtil.getInstance()::init);
    }

    /** Sends an event to JS through the React context; before React has one, the event is dropped. */
    public void sendEvent(String eventName, Object data) {
        // getReactInstanceManager creates a manager when none exists, so this check keeps
        // sendEvent from starting React just to send an event.
        if (!mReactNativeHost.hasInstance()) {
            return;
        }
        ReactContext reactContext = mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        // The context is null while React is still loading, and the event is then dropped.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

    public PrintInstanceManage getPrintInstanceManage() {
        return printInstanceManage;
    }

    public IPrinterController getPrinterController() {
        return printerController;
    }

    public void changePrinterController(int type) {
        // The previous controller is simply replaced; nothing here releases it.
        printerController = PrintServiceFactory.createPrinterController(type);
    }
}
