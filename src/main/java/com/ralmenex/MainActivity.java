/*
 * Hosts the React Native "App" component and forwards native events to it. On create it gives the
 * shared Bluetooth manager a listener that sends status changes and device lists to JS through
 * MainApplication.sendEvent. On destroy it releases that manager. When the APK download permission
 * request is fully granted, it opens DownloadActivity with the URL and force flag stored in
 * SessionData.
 */
package com.ralmenex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.react.ReactActivity;
import com.ralmenex.activity.DownloadActivity;
import com.ralmenex.bluetooth.BluetoothBean;
import com.ralmenex.bluetooth.IBTStatusChangelistener;
import com.ralmenex.bluetooth.LocalBluetoothManager;
import com.ralmenex.bluetooth.RNBluetoothData;
import com.ralmenex.reactpackage.module.EnvNativeModule;
import com.zhiyi.cxm.common.SessionData;
import com.zhiyi.cxm.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class MainActivity extends ReactActivity {

    /**
     * The name of the component registered from JS, used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "App";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBluetoothManager.getInstance().init(this, new IBTStatusChangelistener() {
            @Override
            public void changeStatus(int type) {
                MainApplication.getInstance().sendEvent("changeStatus", type);
            }

            @Override
            public void refreshBTDevicesList(List<BluetoothBean> list) {
                // Wrapping the list makes the JSON an object with a data array instead of a bare
                // array.
                RNBluetoothData data = new RNBluetoothData();
                data.setData(list);
                MainApplication.getInstance().sendEvent("refreshBTDevicesList", JsonUtil.toJson(data));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes end here, and so does an empty result, which is what a cancelled
        // request returns.
        if (requestCode != EnvNativeModule.WRITE_PERMISSION_DOWNLOAD_APK || grantResults.length == 0) {
            return;
        }
        // A single denied permission is enough to stop, so every permission must be granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Map<String, Object> data = SessionData.getInstance().getDownloadAPKData();
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("downloadUrl", (String) data.get("downloadAPKUrl"));
        // This is true only for a stored Boolean.TRUE; a missing or non-Boolean value gives false.
        intent.putExtra("enableForce", Boolean.TRUE.equals(data.get("downloadAPKForce")));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, while the activity is still valid.
        LocalBluetoothManager.getInstance().release();
        super.onDestroy();
    }
}
