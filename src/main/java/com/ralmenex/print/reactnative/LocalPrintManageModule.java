/*
 * Exposes a locally attached printer to JavaScript as the "LocalPrintManage" module, working
 * through the LocalPrinterManage held by MainApplication's print instance manager. connect builds
 * a PrinterSetting from the device id and hands it to updatePrinterStatus. Then, on a ThreadUtil
 * worker, it disconnects the manager that was current before and connects whichever manager is
 * current afterwards. Each method first checks that a manager exists and otherwise returns a fixed
 * fallback.
 */
package com.ralmenex.print.reactnative;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralmenex.MainApplication;
import com.ralmenex.print.entity.PrinterSetting;
import com.ralmenex.print.manager.LocalPrinterManage;
import com.ralmenex.utils.PrinterUtil;
import com.zhiyi.cxm.util.JsonUtil;
import com.zhiyi.cxm.util.ThreadUtil;

import javax.annotation.Nonnull;

public class LocalPrintManageModule extends ReactContextBaseJavaModule{
    public LocalPrintManageModule( @Nonnull ReactApplicationContext context) {
        super(context);
    }

    @Nonnull
    @Override
    public String getName() {
        return "LocalPrintManage";
    }

    /**
     * 连接设备
     * */
    @ReactMethod
    public void connect(String uuid, Promise promise){
        // Without a manager the promise resolves RESULT_FAIL at once; otherwise it resolves only
        // from the listener below, with the code that connect reports.
        if(MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage() == null){
            promise.resolve(LocalPrinterManage.DeviceConnectionListener.RESULT_FAIL);
            return;
        }
        String name = PrinterUtil.getDeviceName(PrinterUtil.getDeviceById(uuid));
        PrinterSetting setting = new PrinterSetting();
        setting.setId(uuid);
        setting.setName(name);
        // A name containing CSNPRINTER in any letter case, e.g. "csnprinter-58", gives type "1"; a
        // null or any other name gives "0".
        if(name != null && name.toUpperCase().contains("CSNPRINTER")){
            setting.setPrinterType("1");
        }else{
            setting.setPrinterType("0");
        }
        // Read before updatePrinterStatus so the worker can close the manager that was in place
        // before the setting changed, while the connect call below fetches the manager current at
        // that time.
        LocalPrinterManage oldPrinterManage = MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage();
        MainApplication.getInstance().getPrintInstanceManage().updatePrinterStatus(setting);
        ThreadUtil.getInstance().execute(() -> {
            oldPrinterManage.disconnect();
            MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage().connect(uuid, new LocalPrinterManage.DeviceConnectionListener() {
                @Override
                public void onConnectResult(int code, String msg) {
                    promise.resolve(code);
                }
            });
        });
    }

    @ReactMethod
    public void disconnect(){
        LocalPrinterManage localPrinterManage = MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage();
        if (localPrinterManage == null) {
            return;
        }
        localPrinterManage.disconnect();
    }

    @ReactMethod
    public void getPrintStatus(boolean forceCheck, Promise promise){
        if(MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage() == null){
            promise.resolve(false);
            return;
        } else{
            // Only a status code of 0 maps to true; any other code, like a missing manager, maps
            // to false.
            promise.resolve(MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage().getStatus(forceCheck) == 0);
        }
    }

    @ReactMethod
    public void getPrintDevice(Promise promise){
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            // With no current activity the promise gets an empty string rather than a JSON device
            // list.
            promise.resolve("");
            return;
        }
        promise.resolve(JsonUtil.toJson(PrinterUtil.getBTDeviceList(true, getCurrentActivity())));
    }

}
