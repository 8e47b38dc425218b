/*
 * Exposes the scale service to React Native JavaScript as promise-based methods for listing
 * Bluetooth devices, connecting, switching data reading, querying status and disconnecting. Every
 * call goes to one static DefaultScaleService. The constructor stores the React context in a
 * static field so that service can emit device events back to JavaScript.
 */
package com.ralmenex.scale;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralmenex.scale.impl.DefaultScaleService;
import com.ralmenex.utils.PrinterUtil;
import com.zhiyi.cxm.util.JsonUtil;
import com.zhiyi.cxm.util.ThreadUtil;

public class ScaleModule extends ReactContextBaseJavaModule {
    /**
     * Set by each constructor call; DefaultScaleService reads it to emit events and emits nothing
     * while it is null.
     */
    public static ReactApplicationContext reactContext;
    public static final String TAG = "ScaleModule";
    /**
     * Static, so it is created once when the class loads and shared by every module instance.
     */
    private static final IScaleService scaleService = new DefaultScaleService();

    public ScaleModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        ScaleModule.reactContext = reactContext;
    }

    @ReactMethod
    public void getScaleDevice(Promise promise) {
        // With no current activity the promise resolves to an empty string instead of a device
        // list.
        if (getCurrentActivity() == null) {
            promise.resolve("");
            return;
        }
        promise.resolve(JsonUtil.toJson(PrinterUtil.getBTDeviceList(
                false, getCurrentActivity())));
    }

    @ReactMethod
    public void connect(String deviceId, Promise promise) {
        // The socket connect blocks, so it runs on a worker thread; the connection outcome reaches
        // JavaScript as status events.
        ThreadUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                scaleService.connectToDevice(deviceId);
            }
        });
    }


    @ReactMethod
    public void updateReceiveData(int open, Promise promise) {
        scaleService.updateReceiveData(open);
        promise.resolve(true);
    }

    @ReactMethod
    public void getConnectStatus(Promise promise) {
        promise.resolve(scaleService.getConnectStatus()
        );
    }

    @ReactMethod
    public void getReadDataStatus(Promise promise) {
        promise.resolve(scaleService.getReadDataStatus());
    }


    @ReactMethod
    public void disconnect(Promise promise) {
        scaleService.disconnect();
        promise.resolve(true);
    }


    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

}
