/*
 * Finds and pairs nearby Bluetooth devices whose names contain "Printer", through one shared
 * manager that scans, filters and reports to a single listener. init must be called first: it
 * fetches the adapter and LE scanner, stores the Activity used for system prompts and the
 * listener, and registers a broadcast receiver on the application context. startScanDevice seeds
 * the device list from already bonded devices, then starts an LE scan whose results pass through
 * addBluetooth, which drops repeated addresses and pushes the whole list to the listener. pair
 * starts bonding, and the receiver turns bond, adapter and link broadcasts into IBTStatus codes
 * while tracking the current address and a connection flag. release unregisters the receiver.
 */
package com.ralmenex.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ralmenex.MainApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalBluetoothManager {

    /**
     * Lazily created by getInstance and shared by every caller.
     */
    protected static LocalBluetoothManager localBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isScanning = false;
    /**
     * Addresses already added to bluetoothList during the current scan; startScanDevice clears it
     * together with the list so both stay in step.
     */
    private Set<String> macSet = new HashSet<>();
    /**
     * The same list object is returned by getBluetoothList and passed to refreshBTDevicesList, so
     * holders of it see later additions and clears.
     */
    private List<BluetoothBean> bluetoothList = new ArrayList<>();

    /**
     * Address of the device being paired; set by pair and by bond broadcasts, and used by the
     * receiver to accept bond events for that device even if its name lacks "Printer".
     */
    private String currentBTAddress;
    /**
     * Set from ACL connect and disconnect broadcasts for any device, not only the current one.
     */
    private boolean isConnect = false;
    /**
     * Request code used by openBluetooth, so the Activity can recognise the result of the enable
     * prompt.
     */
    public static final int ENABLE_BT = 0x03;
    protected Activity activity;
    protected IBTStatusChangelistener statusChangeListener;

    public String getCurrentBTAddress() {
        return currentBTAddress;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    public List<BluetoothBean> getBluetoothList() {
        return bluetoothList;
    }

    private void setIBTStatusChangelistener(IBTStatusChangelistener statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    private LocalBluetoothManager() {

    }

    public static LocalBluetoothManager getInstance() {
        if (localBluetoothManager == null) {
            localBluetoothManager = new LocalBluetoothManager();
        }
        return localBluetoothManager;
    }

    //>21
    private BluetoothLeScanner scanManager;
    /**
     * Created on the first high-level scan and reused, so stopScan receives the same callback
     * instance that startScan registered.
     */
    private ScanCallback scanCallback;
    private ScanSettings.Builder scanBuilder;

    /**
     * Callback for the older LE scan, also created once and reused by stopScannerLowLevel.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    private BluetoothManager mBluetoothManager;

    /**
     * Must run before any other call. The adapter is null on a device without Bluetooth, and the
     * LE scanner is null while Bluetooth is off, which is why refreshScanManager tries again
     * later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void init(Activity activity, IBTStatusChangelistener statusChangeListener) {
        LocalBluetoothManager.getInstance();

        mBluetoothManager = (BluetoothManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter != null) {
            scanManager = mBluetoothAdapter.getBluetoothLeScanner();
        }
        setActivity(activity);
        setIBTStatusChangelistener(statusChangeListener);
        // The receiver is registered on the application context, so it keeps running after the
        // Activity goes away until release is called.
        registerBluetoothStatusListener();
    }

    private void registerBluetoothStatusListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
        bluetoothStatusReceiver = createReceiver();
        MainApplication.getInstance().getApplicationContext().registerReceiver(bluetoothStatusReceiver, filter);

    }

    BroadcastReceiver bluetoothStatusReceiver = null;

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every broadcast is ignored while no listener is set.
                if (statusChangeListener != null) {
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        //绑定状态改变
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String name = btDevice.getName();
                        // Bond events are handled for the current address or for any device whose
                        // name contains "Printer". For example, a device named "Headset" at a
                        // different address returns here.
                        if (!btDevice.getAddress().equals(currentBTAddress)) {
                            if (TextUtils.isEmpty(name) || !name.contains("Printer")) {
                                //不处理非系统连接
                                return;
                            }
                        }
                        switch (btDevice.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                //绑定中
                                currentBTAddress = btDevice.getAddress();
                                statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_BOUNDING);
                                break;

                            case BluetoothDevice.BOND_BONDED:
                                //绑定成功
                                currentBTAddress = btDevice.getAddress();
                                statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_BOUNDED);
                                break;

                            // Bonding ended without a bond: the bean whose getUuid equals the
                            // address is marked -1 and the failure is reported.
                            case BluetoothDevice.BOND_NONE:

                                currentBTAddress = btDevice.getAddress();
                                for (BluetoothBean bean : bluetoothList) {
                                    if (currentBTAddress.equals(bean.getUuid())) {
                                        bean.setConnect(-1);
                                        break;
                                    }
                                }
                                statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_BOUNDED_FAILED);
                                break;

                        }
                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        //蓝牙状态改变
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                // Turning Bluetooth off ends any scan.
                                isScanning = false;
                                statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_OFF);
                                break;

                            case BluetoothAdapter.STATE_ON:
                                // Restarts the scan when the adapter comes on; this works because
                                // startScanDevice left isScanning false while Bluetooth was off.
                                startScanDevice();
                                statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_ON);
                                break;
                        }
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        isConnect = false;
                        statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_DISCONNECTED);
                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        isConnect = true;
                    }
                }
            }
        };
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean isOpen() {
        if (mBluetoothAdapter == null) return false;
        return mBluetoothAdapter.isEnabled();
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Asks the user to turn Bluetooth on and needs init to have stored the Activity. The answer
     * arrives in that Activity's onActivityResult with request code ENABLE_BT.
     */
    public void openBluetooth() {
        Intent bluetoothIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(bluetoothIntent, ENABLE_BT);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void refreshScanManager() {
        if (scanManager == null && mBluetoothAdapter != null)
            scanManager = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Starts a fresh device search unless one is already running. Returns quietly when no scanner
     * is available, which also covers a missing adapter before getScanMode is reached.
     */
    public void startScanDevice() {

        refreshScanManager();

        if (scanManager == null) return;

        if (!isScanning) {

            //查看当前手机的可见模式
            if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                // If the phone is not both connectable and discoverable, asks the user to make it
                // discoverable for 300 seconds; the scan goes on without waiting for the answer.
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                activity.startActivity(discoverableIntent);
            }

            // The list is rebuilt for each scan: bonded devices first, filtered the same way as
            // scan results.
            macSet.clear();
            bluetoothList.clear();
            Set<BluetoothDevice> bondDevices = mBluetoothAdapter.getBondedDevices();
            if (bondDevices.size() > 0) {
                for (BluetoothDevice bondDevice : bondDevices) {
                    addBluetooth(bondDevice);
                }
            }

            //设置扫描状态
            // Set only when a scan starts, so the restart when Bluetooth comes on is not skipped.
            isScanning = this.isOpen();
            if (isScanning) {

                // Lollipop and later use BluetoothLeScanner; older versions use the adapter's own
                // LE scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startScannerHighLevel();
                } else {
                    startScannerLowLevel();
                }

            }
        }
    }

    /**
     * Does nothing below API 18, where LE scanning is not available.
     */
    public void startScannerLowLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (leScanCallback == null) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        addBluetooth(device);
                    }
                };
            }

            mBluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Starts a scan with a null filter list, so every advertising device is reported. The callback
     * and settings are built on the first call only and reused afterwards.
     */
    public void startScannerHighLevel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback == null) {
                scanCallback = new ScanCallback() {

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice device = result.getDevice();

                        //过滤无效蓝牙
                        addBluetooth(device);
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        Log.e("JJY", "eeee");
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        // Scan failures reach the listener as BLUETOOTH_SCAN_ERROR.
                        if (statusChangeListener != null) {
                            statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_SCAN_ERROR);
                        }
                    }
                };
                scanBuilder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // Callback type and match mode setters need API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    scanBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                }

                // A report delay of 0 delivers each result at once through onScanResult instead of
                // in batches.
                if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    scanBuilder.setReportDelay(0);
                }
            }

            scanManager.startScan(null, scanBuilder.build(), scanCallback);

        }
    }

    /**
     * Always sends BLUETOOTH_STOP_SCAN, even when no scan was running. The flag is cleared first,
     * and when the adapter is already off only the flag is cleared.
     */
    public void stopScanner() {

        if (statusChangeListener != null) {
            statusChangeListener.changeStatus(IBTStatus.BLUETOOTH_STOP_SCAN);
        }
        if (isScanning) {
            isScanning = false;
            if (!this.isOpen()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopScannerHighLevel();
            } else {
                stopScannerLowLevel();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScannerLowLevel() {
        // Must receive the same callback object that was passed to startLeScan.
        mBluetoothAdapter.stopLeScan(leScanCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScannerHighLevel() {
        scanManager.stopScan(scanCallback);
    }


    /**
     * Adds a device only when it has a name containing "Printer" and its address is not yet in
     * macSet; rejected names are not recorded, so they are checked again on later results.
     * Example: "Printer-A" at a new address becomes a bean with 0 and the listener gets the full
     * list, while a second result for that address is ignored.
     */
    private void addBluetooth(BluetoothDevice device) {
        String name = device.getName();
        if (name != null && !macSet.contains(device.getAddress())) {
            //过滤无效信息
            if (!name.contains("Printer")) {
                return;
            }
            macSet.add(device.getAddress());
            BluetoothBean bean = new BluetoothBean(name, 0, device.getAddress());
            bluetoothList.add(bean);
            if (statusChangeListener != null) {
                statusChangeListener.refreshBTDevicesList(bluetoothList);
            }
        }
    }


    /**
     * Returns null for a null or empty address; otherwise asks the adapter for a device object,
     * and the platform throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice findBluetoothDeviceByAddress(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        return mBluetoothAdapter.getRemoteDevice(uuid);
    }

    public void pair(String uuid) {
        BluetoothDevice btDev = findBluetoothDeviceByAddress(uuid);
        if (btDev == null) return;
        // Stored before bonding starts so the receiver accepts this device's bond events whatever
        // its name.
        currentBTAddress = uuid;
        boolean result = false;
        try {
            // createBond is called through reflection. Any failure is caught and only leaves
            // result false, and the outcome of bonding arrives later as bond broadcasts.
            Method creMethod = BluetoothDevice.class.getMethod("createBond");
            result = (Boolean) creMethod.invoke(btDev);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("JJY", "createBond is success? : " + result);
    }

    /**
     * Unregistering a receiver that is not registered throws; the exception is caught and logged,
     * so calling release more than once does no harm.
     */
    public void release() {
        if (bluetoothStatusReceiver != null) {
            try {
                MainApplication.getInstance().getApplicationContext().unregisterReceiver(bluetoothStatusReceiver);
            } catch (Exception e) {
                Log.e("LocalBluetoothManager", "release bluetoothStatusReceiver error.", e);
            }
        }
    }
}
