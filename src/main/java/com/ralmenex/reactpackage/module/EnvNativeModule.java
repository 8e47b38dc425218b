/*
 * Exposes device, permission, settings, payment and update helpers to React Native JavaScript
 * under the module name cxmEnv. Each exposed method answers through a Promise, a Callback or, for
 * the date picker, device events. Several answers are JSON strings built with fastjson or JsonUtil
 * rather than bridge maps, so JS must parse them. Window and payment work is posted to the main
 * looper through one shared static Handler. Calls that need an Activity go through getActivity,
 * which prefers the React current activity and falls back to the one present at construction.
 */
package com.ralmenex.reactpackage.module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.customer.datepicker.CalendarList;
import com.customer.datepicker.DatePickerDialog;
import com.customer.datepicker.DateUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.invokenative.RNUMConfigure;
import com.ralmenex.MainApplication;
import com.ralmenex.activity.DatePickerActivity;
import com.ralmenex.activity.DownloadActivity;
import com.ralmenex.entity.CallbackObj;
import com.ralmenex.entity.NativeVersion;
import com.ralmenex.reactpackage.BaseModule;
import com.ralmenex.utils.BadgeUtil;
import com.ralmenex.utils.CaiXMUtil;
import com.ralmenex.utils.SystemInfoUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.zhiyi.cxm.common.CommonApplication;
import com.zhiyi.cxm.common.SessionData;
import com.zhiyi.cxm.util.JsonUtil;
import com.zhiyi.cxm.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvNativeModule extends BaseModule {

    private static final String TAG = EnvNativeModule.class.getSimpleName();

    /**
     * Request code used by checkPublishPermission when it asks for storage, camera and phone-state
     * permissions together.
     */
    public static final int WRITE_PERMISSION_REQ_CODE = 100;
    /**
     * Request code used by downloadApk when it must ask for storage access before a download can
     * start.
     */
    public static final int WRITE_PERMISSION_DOWNLOAD_APK = 99;

    private ReactApplicationContext mContext;
    /**
     * Captured at construction, so it may be null if no activity was current then; it serves only
     * as the fallback in getActivity.
     */
    private Activity mActivity;
    /**
     * Static and bound to the main looper, so every instance posts its UI work onto the same
     * main-thread queue.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public EnvNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mActivity = reactContext.getCurrentActivity();
    }

    /**
     * Handler.post always enqueues, so the runnable runs later even when this is called from the
     * main thread.
     */
    private static void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.cxmEnv, so renaming it breaks every JS
        // caller.
        return "cxmEnv";
    }

    @ReactMethod
    public void isDebug(Promise promise) {
        // Resolves the string "true" or "false", not a boolean.
        promise.resolve(String.valueOf(CommonApplication.getInstance().isDebugSignature()));
    }

    @ReactMethod
    public void isSilenceMode(Promise promise) {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // Only the normal ringer mode counts as not silent; vibrate and silent both resolve true.
        switch(am.getRingerMode() ) {
            case AudioManager.RINGER_MODE_NORMAL:
                promise.resolve(false);
                break;
            default:
                promise.resolve(true);
                break;
        }
    }

    @ReactMethod
    public void getEnvName(Promise promise) {
        promise.resolve(CommonApplication.getInstance().getEnv());
    }

    @ReactMethod
    public void getSystemVersion(Promise promise) {
        // Resolves the integer API level, not the release name.
        promise.resolve(Build.VERSION.SDK_INT);
    }

    @ReactMethod
    public void getShareInfo(final Promise promise) {
    }

    /**
     * 显示选择日期界面
     * @param params {startDate: 'yyyy年MM月dd日', endDate: 'yyyy年MM月dd日', maxDate: millisecond, eventName: 'xxxxx'}
     */
    @ReactMethod
    public void showDatePicker(int pickerType, int pickerMode, ReadableMap params) {
        // The suffix lets several JS screens listen separately: eventName "Order" gives the events
        // datepickerOrder and cancelDatepickerOrder, and without it both names are the bare
        // prefixes.
        String eventName = "";
        if (params != null && params.hasKey("eventName")) {
            eventName = params.getString("eventName");
        }
        final String datepickerEventName = "datepicker" + eventName;
        final String cancelDatepickerEventName = "cancelDatepicker" + eventName;
        CalendarList.OnDateSelected callback = new CalendarList.OnDateSelected() {
            @Override
            public void selected(String start, String end) {
                // The two picked dates are parsed with the yyyy-MM-dd pattern by getTimeByStr and
                // sent as a JSON array of two strings, start first.
                String[] ret = new String[2];
                ret[0] = "" + DateUtils.getTimeByStr(start, "yyyy-MM-dd");
                ret[1] = "" + DateUtils.getTimeByStr(end, "yyyy-MM-dd");
                sendEvent(datepickerEventName, JsonUtil.toJson(ret));
            }

            @Override
            public void onDismiss() {
                // Dismissal sends the JSON form of an empty string on the cancel event.
                sendEvent(cancelDatepickerEventName, JsonUtil.toJson(""));
            }
        };

        // Incoming dates use the yyyy年MM月dd日 pattern and are rewritten to yyyy-MM-dd for the
        // dialog; an absent key leaves an empty string.
        String minDate = "";
        if (params != null && params.hasKey("startDate")) {
            minDate = DateUtils.formatDate(params.getString("startDate"), "yyyy年MM月dd日", "yyyy-MM-dd");
        }
        String maxDate = "";
        if (params != null && params.hasKey("endDate")) {
            maxDate = DateUtils.formatDate(params.getString("endDate"), "yyyy年MM月dd日", "yyyy-MM-dd");
        }

        // Despite its key, maxDate sets the initially selected day; it is read as a string of
        // milliseconds, and non-numeric text makes parseLong throw out of this method.
        Date selectedDate = null;
        if (params != null && params.hasKey("maxDate")) {
            long date = Long.parseLong(params.getString("maxDate"));
            // Zero or a negative value falls back to the current time.
            if (date > 0) {
                selectedDate = new Date(date);
            }
        }
        if (selectedDate == null) {
            selectedDate = new Date();
        }
        // Uses the React current activity directly, without the constructor-captured fallback that
        // getActivity offers.
        DatePickerDialog dia = DatePickerDialog.getInstance(getCurrentActivity(), callback);
        dia.show(pickerType, pickerMode, minDate, maxDate, selectedDate);
    }

    /**
     * 获取设备信息
     * @param promise 返回 {'vendor': 'vendor', 'model': 'model'}
     */
    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        String vendor = SystemInfoUtils.getDeviceBrand();
        String model = SystemInfoUtils.getSystemModel();
        // The map is serialized to a JSON string, so the promise does not resolve to a JS object.
        Map map = new HashMap();
        map.put("vendor", vendor);
        map.put("model", model);
        promise.resolve(JsonUtil.toJson(map));
    }

    /**
     * Emits through the JS RCTDeviceEventEmitter; listeners subscribe by eventName, and data must
     * be a type the bridge can carry.
     */
    public void nativeCallJs(String eventName, Object data) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }

    // get app version
    @ReactMethod
    @SuppressLint("MissingPermission")
    public void getNativeVersion(Callback callback) {
        try {
            // If the manifest has no meta-data at all, metaData is null, the lookup throws and the
            // catch below absorbs it.
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // A missing APP_VERSION entry becomes the text "null" through String.valueOf below.
            Object channel =  appInfo.metaData.get("APP_VERSION");
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            0);

            NativeVersion nativeVersion = new NativeVersion();
            nativeVersion.setVersionCode(packageInfo.versionCode);
            nativeVersion.setVersionName(packageInfo.versionName);
            nativeVersion.setChannel(String.valueOf(channel));
            nativeVersion.setEnvName(CommonApplication.getInstance().getEnv());

            // Serialized with fastjson, so JS receives a JSON string with the version fields under
            // data.
            CallbackObj result = new CallbackObj();
            result.setData(nativeVersion);
            callback.invoke(JSONObject.toJSONString(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    @SuppressLint("MissingPermission")
    public void getDeviceId(Callback callback) {
        try {
            String deviceId = CaiXMUtil.getDeviceId(mContext);
            // If getDeviceId throws, the exception is only printed and the callback is not called.
            callback.invoke(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void downloadApk(String url, boolean enableForce){
        // When the permission is already held, the download starts at once.
        if (this.getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            requestAPK(url, enableForce);
        } else {
            Activity activity = getActivity();
            // Without an activity no request can be shown, so the call returns silently with
            // nothing stored.
            if (activity == null ) return;
            // URL and force flag are kept in SessionData because this branch only requests
            // permission and does not start the download.
            SessionData.getInstance().getDownloadAPKData().put("downloadAPKUrl", url);
            SessionData.getInstance().getDownloadAPKData().put("downloadAPKForce", enableForce);
            List<String> needRequestPermissionList = new ArrayList<>();
            String[] permission = null;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Only permissions still missing are requested; with read granted but write denied the
            // array holds just WRITE_EXTERNAL_STORAGE.
            permission = needRequestPermissionList.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity, permission, EnvNativeModule.WRITE_PERMISSION_DOWNLOAD_APK);
        }
    }

    private void requestAPK(String url, boolean enableForce) {
        // Hands the URL and force flag to DownloadActivity as the extras downloadUrl and
        // enableForce.
        Intent intent=new Intent(this.mContext, DownloadActivity.class);
        intent.putExtra("downloadUrl", url);
        intent.putExtra("enableForce", enableForce);
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @ReactMethod
    public void datePicker(String msg) {
        Intent intent = new Intent(this.mContext, DatePickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The JS string travels under the extra key envName.
        intent.putExtra("envName", msg);
        mContext.startActivity(intent);
    }

    /**
     * 跳转到设置界面
     */
    @ReactMethod
    public void openSettings(Callback callback) {
        // Reports true on success or the exception message string on failure, so JS must check the
        // type of the single argument.
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Opens this app's details page, addressed by a package: URI built from the
                // package name.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", mContext.getPackageName());
            }
            mContext.startActivity(intent);
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }

    /**
     * 跳转到设置界面
     */
    @ReactMethod
    public void openNetSettings(){
        try {
            // Opens the general system settings screen; any failure is ignored and nothing is
            // reported to JS.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void isWXAppInstalled(Callback callback) {
        // Answers with a CallbackObj JSON string whose success flag carries the install state;
        // data is set to an empty string only when WeChat is absent.
        CallbackObj result = new CallbackObj();
        if (!CaiXMUtil.isWXAppInstalled(mContext)) {
            result.setSuccess(false);
            result.setMsg("未安装微信");
            result.setData("");
        } else {
            result.setSuccess(true);
            result.setMsg("已安装微信");
        }
        callback.invoke(JSONObject.toJSONString(result));
    }

    @ReactMethod
    public void checkSavePermission(final Promise promise) {
        // Resolves one of three strings: granted, never_ask_again or denied.
        if (this.getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            promise.resolve("granted");
        } else {
            // On API 23 and up, a missing permission with no rationale to show is reported as
            // never_ask_again; below API 23 this branch always reports denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !this.getCurrentActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                promise.resolve("never_ask_again");
            } else {
                promise.resolve("denied");
            }
        }
    }

    @ReactMethod
    public void checkCameraPermission(final Promise promise) {
        // Same three-way answer as checkSavePermission, applied to the camera.
        if (this.getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            promise.resolve("granted");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !this.getCurrentActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                promise.resolve("never_ask_again");
            } else {
                promise.resolve("denied");
            }
        }
    }

    /**
     * 设置软键盘弹出方式
     */
    @ReactMethod
    public void setSoftInputModeGeneral() {
        // Window changes must happen on the UI thread; a missing activity throws inside the
        // runnable, where it is caught and logged.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getCurrentActivity().getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } catch (Exception e) {
                    Log.d("setInput", "get window error ");
                }
            }
        });
    }

    /**
     * 设置软键盘弹出方式
     */
    @ReactMethod
    public void setSoftInputModeScroll() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getCurrentActivity().getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } catch (Exception e) {
                    Log.d("setInput", "get window error ");
                }
            }
        });
    }

    @ReactMethod
    public void wxPay(final String orderInfo, Callback callback) {
        Log.i(TAG, "wxPay - orderInfo: " + orderInfo);
        CallbackObj result = new CallbackObj();
        // The callback answers only these three precondition checks, each as a CallbackObj JSON
        // with success false; once they pass it is never invoked and the payment request is sent
        // asynchronously.
        if (TextUtils.isEmpty(orderInfo)) {
            result.setSuccess(false);
            result.setMsg("订单信息不能为空");
            result.setData("");
            callback.invoke(JSONObject.toJSONString(result));
            return;
        }

        if (!CaiXMUtil.isWXAppInstalled(mContext)) {
            result.setSuccess(false);
            result.setMsg("未安装微信");
            result.setData("");
            callback.invoke(JSONObject.toJSONString(result));
            return;
        }

        // Support for payment is checked separately from installation, since an installed WeChat
        // may still lack it.
        if (!CaiXMUtil.isWXAppSupportedPay(mContext)) {
            result.setSuccess(false);
            result.setMsg("当前版本不支持微信支付功能");
            result.setData("");
            callback.invoke(JSONObject.toJSONString(result));
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new IWXAPI is created and registered on every call before the request is
                    // sent.
                    IWXAPI api = WXAPIFactory.createWXAPI(mContext, null);

                    api.registerApp("YOUR_WX_APP_ID");

                    org.json.JSONObject json = new org.json.JSONObject(orderInfo);
                    // orderInfo must be a JSON object containing return_code; without that key
                    // nothing is sent and no message is shown.
                    if (json.has("return_code")) {
                        PayReq req = new PayReq();
                        // The order JSON keys appid, mch_id, prepay_id, nonce_str, timeStamp,
                        // packageValue and sign map onto the request; a missing key throws and
                        // ends in the toast below.
                        req.appId = json.getString("appid");
                        req.partnerId = json.getString("mch_id");
                        req.prepayId = json.getString("prepay_id");
                        req.nonceStr = json.getString("nonce_str");
                        req.timeStamp = json.getString("timeStamp");
                        req.packageValue = json.getString("packageValue");
                        req.sign = json.getString("sign");
                        req.extData = "app data";
                        api.sendReq(req);
                    }
                } catch (Exception e) {
                    // Invalid JSON or a missing field lands here, and the toast shows on the main
                    // thread because the runnable runs there.
                    Log.i(TAG, "wxPay: " + e.getMessage());
                    Toast.makeText(mContext, "订单加密错误", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @ReactMethod
    public void getIgnoreBatteryOptimizations(Promise promise){
        // Resolves a boolean, which is false on any version below API 23.
        promise.resolve(isIgnoreBatteryOptimizations());
    }

    @ReactMethod
    public void requestAppBatteryOptimizations(){
        try{
            // Asks the system to exempt this package from battery optimization; any failure is
            // only logged.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            getActivity().startActivity(intent);
        }catch(Exception e){
            LogUtil.e(TAG, "gotoAppBatteryOptimizations error.", e);
        }
    }

    private boolean isIgnoreBatteryOptimizations(){
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName());
        }
        return isIgnoring;
    }

    @ReactMethod
    public void gotoAutoRunSetting(){
        // Tries the startup-list screen of a vendor system-manager app first, and on failure its
        // boot-start screen; a false return is turned into an exception so both kinds of failure
        // reach the fallback, whose result is ignored.
        try {
            String packageName = "com.huawei.systemmanager";
            String className = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
            if (!showActivity(packageName, className)) {
                throw new ActivityNotFoundException(className);
            }
        } catch (Exception e) {
            String packageName = "com.huawei.systemmanager";
            String className = "com.huawei.systemmanager.optimize.bootstart.BootStartActivity";
            showActivity(packageName, className);
        }
    }

    /**
     * Returns false instead of throwing when the component is missing or cannot be started, so
     * callers can try an alternative.
     */
    private boolean showActivity(String packageName,String launchActivityName){
        try{
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, launchActivityName));
            getActivity().startActivity(intent);
            return true;
        }catch(Exception e){
            LogUtil.e(TAG, "gotoAppBatteryOptimizations error.", e);
            return false;
        }
    }

    /**
     * Prefers the live current activity and falls back to mActivity, which may still be null.
     */
    private Activity getActivity() {
        if (getCurrentActivity() != null) {
            return getCurrentActivity();
        } else {
            return mActivity;
        }
    }

    @ReactMethod
    public void initAfterPrivacy() {
        Log.d(TAG, "initAfterPrivacy.");
        // Initializes the Umeng SDK through RNUMConfigure, with the environment name as the
        // channel and an empty push secret.
        RNUMConfigure.init(getReactApplicationContext(),
                "YOUR_UMENG_APP_KEY", CommonApplication.getInstance().getEnv(),
                UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    @ReactMethod
    public void initPermission() {
        // The boolean from checkPublishPermission is discarded, so JS receives no result from this
        // call.
        checkPublishPermission();
    }

    /**
     * Returns true when nothing needs asking (below API 23, no activity, or all four permissions
     * granted) and false after launching a request with WRITE_PERMISSION_REQ_CODE.
     */
    private boolean checkPublishPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = getActivity();

            if (activity == null) {
                return true;
            }
            List<String> needRequestPermissionList = new ArrayList<>();
            String[] permission = null;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(Manifest.permission.CAMERA);
            }

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
            }

            // Only the missing permissions are requested; with storage already granted, the
            // request holds just camera and phone state.
            if (needRequestPermissionList.size() != 0) {
                permission = needRequestPermissionList.toArray(new String[0]);
                ActivityCompat.requestPermissions(activity, permission, EnvNativeModule.WRITE_PERMISSION_REQ_CODE);
                return false;
            }
        }
        return true;
    }

    @ReactMethod
    public void setPushInitCompleted() {
        // Sends an app-wide broadcast with the action EVENT_PUSH_INIT_COMPLETED; any receiver
        // registered for that action gets it.
        getReactApplicationContext().sendBroadcast(new Intent("EVENT_PUSH_INIT_COMPLETED"));
    }

    @ReactMethod
    public void setBadgeCount(int badgeNumber) {
        BadgeUtil.setBadgeCount(getReactApplicationContext(), badgeNumber);
    }

    @ReactMethod
    public void getBtStatus(Promise promise) {
        // Uses the application's Bluetooth service and resolves 1 for an enabled adapter, or 0
        // when the adapter is disabled or the device has none.
        BluetoothManager mBluetoothManager = (BluetoothManager)MainApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        boolean isEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        promise.resolve(isEnabled ? 1 : 0);
    }
}
