/*
 * Bridges JavaScript to the app's printing as the "PrintModule" module. Connection methods switch
 * MainApplication to controller kind 1 with changePrinterController and drive its SpDeviceManager,
 * while Bluetooth methods go through the LocalBluetoothManager singleton and the system adapter.
 * Every print and format call except printA4 fetches a controller through getPrintController,
 * returns silently when it is null, and otherwise forwards to IPrinterController. Output therefore
 * depends on calls arriving in order: alignment and font first, then text, then line feeds or
 * cuts.
 */
package com.ralmenex.print.reactnative;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.ralmenex.MainApplication;
import com.ralmenex.bluetooth.BluetoothBean;
import com.ralmenex.bluetooth.LocalBluetoothManager;
import com.ralmenex.bluetooth.RNBluetoothData;
import com.ralmenex.print.PrintServiceFactory;
import com.ralmenex.print.controller.IPrinterController;
import com.ralmenex.print.manager.DeviceManagerStatus;
import com.ralmenex.print.sp.SpDeviceManager;
import com.ralmenex.print.sp.SpPrinterController;
import com.ralmenex.print.sunmi.ESCUtil;
import com.ralmenex.print.sunmi.SunMiPrinterController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class PrintModule extends ReactContextBaseJavaModule {

    static final String TAG = "PrintModule";

    /**
     * Request code given to requestPermissions in openBluetooth, so the activity's permission
     * result for this request can be told apart, e.g. from the code 98 used by getBTDeviceList.
     */
    public static final int LOCAL_PERMISSION_CODE = 3000;//本地蓝牙设备授权

    public PrintModule(@Nonnull ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "PrintModule";
    }

    /**
     * Returns MainApplication's controller, except that an SpPrinterController whose non-forced
     * status, from getDeviceStatus(false), is CONNECT_FAILED or CHECK_NO_PRINTER is replaced for
     * this call by PrintServiceFactory.createPrinterController(0). The replacement is only
     * returned, not passed to changePrinterController, so the check repeats on each call.
     */
    private IPrinterController getPrintController() {
        IPrinterController printController = MainApplication.getInstance().getPrinterController();
        if (printController instanceof SpPrinterController) {
            if (printController.getDeviceManager().getDeviceStatus(false) == DeviceManagerStatus.CONNECT_FAILED
                    || printController.getDeviceManager().getDeviceStatus(false) == DeviceManagerStatus.CHECK_NO_PRINTER) {
                printController = PrintServiceFactory.createPrinterController(0);
            }
        }
        return printController;
    }

    @ReactMethod
    public void startConnect(int bid) {
        // Closes any open SpDeviceManager connection before the controller is switched and a new
        // device is opened.
        disconnect();
        // bid is an index into LocalBluetoothManager's current list; an index outside it makes
        // List.get throw before anything is connected.
        BluetoothBean bluetoothBean = LocalBluetoothManager.getInstance().getBluetoothList().get(bid);
        // Switches the application to controller kind 1; the connect below runs only if the
        // controller it then holds is an SpPrinterController.
        MainApplication.getInstance().changePrinterController(1);
        IPrinterController printController = MainApplication.getInstance().getPrinterController();
        if (printController instanceof SpPrinterController) {
            SpDeviceManager deviceManager = (SpDeviceManager) printController.getDeviceManager();
            deviceManager.connectDevice(bluetoothBean.getUuid());
        }
    }


    /**
     * Only an SpPrinterController has a device manager to close here; with any other controller
     * this does nothing.
     */
    @ReactMethod
    public void disconnect() {
        IPrinterController printController = MainApplication.getInstance().getPrinterController();
        if (printController instanceof SpPrinterController) {
            SpDeviceManager deviceManager = (SpDeviceManager) printController.getDeviceManager();
            deviceManager.closeDevice();
        }
    }

    @ReactMethod
    public void startConnectById(String id) {
        // Same sequence as startConnect, but id is used directly as the device id instead of being
        // looked up by index.
        disconnect();
        MainApplication.getInstance().changePrinterController(1);
        IPrinterController printController = MainApplication.getInstance().getPrinterController();
        if (printController instanceof SpPrinterController) {
            SpDeviceManager deviceManager = (SpDeviceManager) printController.getDeviceManager();
            deviceManager.connectDevice(id);
        }
    }

    @ReactMethod
    public void checkBluetooth(Promise promise) {
        promise.resolve(LocalBluetoothManager.getInstance().isOpen());
    }

    @ReactMethod
    public void checkPrinterStatus(Promise promise) {
        // Checking also switches the application to controller kind 1, so calling it changes which
        // controller later print calls receive.
        MainApplication.getInstance().changePrinterController(1);
        IPrinterController printController = MainApplication.getInstance().getPrinterController();
        if (printController instanceof SpPrinterController) {
            SpDeviceManager deviceManager = (SpDeviceManager) printController.getDeviceManager();
            promise.resolve(deviceManager.isConnected());
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getMobileType(Promise promise) {
        promise.resolve(android.os.Build.MODEL);
    }

    @ReactMethod
    public void openBluetooth(){
        // Bluetooth is opened only if coarse location is already granted. Otherwise, when there is
        // a current activity, a permission request is made with LOCAL_PERMISSION_CODE, and JS must
        // call again after the user grants it.
        if (ActivityCompat.checkSelfPermission(MainApplication.getInstance().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocalBluetoothManager.getInstance().openBluetooth();
        } else {
            Activity activity = getCurrentActivity();
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 当前系统版本大于等于23时才处理，
                List<String> needpermissions = new ArrayList<>();//需要申请的权限
                if(ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                    needpermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);//获取位置权限
                }
                // The inner check repeats the outer one against the activity, so the list holds at
                // most the one location permission.
                if(needpermissions.size() != 0){
                ActivityCompat.requestPermissions(activity, needpermissions.toArray(new String[0]),
                    LOCAL_PERMISSION_CODE);//自定义常量,权限申请code
                }
            }
        }

    }

    @ReactMethod
    public void startDiscoveryBluetooth() {
        LocalBluetoothManager.getInstance().startScanDevice();
    }

    @ReactMethod
    public void stopDiscoveryBluetooth() {
        LocalBluetoothManager.getInstance().stopScanner();
    }

    @ReactMethod
    public void btIsConnect(Promise promise) {
        promise.resolve(LocalBluetoothManager.getInstance().isConnect());
    }

    @ReactMethod
    public void getBTDeviceList(Promise promise) {
        // A device without Bluetooth has no adapter; the promise then resolves an empty native
        // array, whereas the normal path below resolves a JSON string.
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) MainApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter == null) {
            promise.resolve(Arguments.createArray());
            return;
        }
        List<BluetoothBean> bluetoothBeanList = new ArrayList<>();
        if (mBluetoothAdapter.isEnabled()) {
            // On versions above R (API 31 and later) with an activity present, a missing BLUETOOTH
            // grant triggers a request with code 98 and an empty array result, so JS must ask
            // again after the user answers.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (getCurrentActivity() != null && ActivityCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.BLUETOOTH}, 98);
                    promise.resolve(Arguments.createArray());
                    return;
                }
            }
            // Only bonded (paired) devices are listed; when the adapter is off the list stays
            // empty and is still returned as JSON.
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bonddevice : bondedDevices) {
                final BluetoothClass deviceClass = bonddevice.getBluetoothClass();
                // Keeps devices whose major class is IMAGING, the class printers fall under;
                // devices reporting no class are skipped.
                if (deviceClass != null && BluetoothClass.Device.Major.IMAGING == deviceClass.getMajorDeviceClass()) {
                    bluetoothBeanList.add(new BluetoothBean(bonddevice.getName(), 0, bonddevice.getAddress()));
                }
            }
        }
        RNBluetoothData data = new RNBluetoothData();
        data.setData(bluetoothBeanList);
        // fastjson serializes the RNBluetoothData wrapper, so JS receives a string rather than a
        // native array.
        promise.resolve(((JSONObject) JSONObject.toJSON(data)).toJSONString());
    }

    @ReactMethod
    public void getPrintStatus(Promise promise) {
        // No controller resolves CONNECT_DISSUPPORTED; otherwise the status is read with a forced
        // check, getDeviceStatus(true).
        if (getPrintController() == null) {
            promise.resolve(DeviceManagerStatus.CONNECT_DISSUPPORTED);
        } else {
            int dvStatus = getPrintController().getDeviceManager().getDeviceStatus(true);
            // Four ready or working states collapse into CONNECT_SUCCESS so JS sees one success
            // code, e.g. WORK_READYING resolves as CONNECT_SUCCESS; any other code is passed
            // through unchanged.
            if (dvStatus == DeviceManagerStatus.WORK_CUTTER_NORMAL || dvStatus == DeviceManagerStatus.CONNECT_SUCCESS
                    || dvStatus == DeviceManagerStatus.WORK_NORMAL || dvStatus == DeviceManagerStatus.WORK_READYING) {
                dvStatus = DeviceManagerStatus.CONNECT_SUCCESS;
            }
            promise.resolve(dvStatus);
        }
    }

    @ReactMethod
    public void printLine(int newlinecount) {
        // As in each print call here, a null controller means the call is dropped with no error
        // and no result.
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.printLine(newlinecount);
    }

    @ReactMethod
    public void gotoNextLine(int n) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.gotoNextLine(n);
    }

    @ReactMethod
    public void cutPager() {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.cutPager();
    }

    @ReactMethod
    public void alignPrinter(int align, boolean printTitle) {
        // JS sends 0 for left, 1 for center and 2 for right; any other value, e.g. 5, falls back
        // to left.
        int alignPrint = IPrinterController.ALIGN_LEFT;
        if (1 == align) {
            alignPrint = IPrinterController.ALIGN_CENTER;
        } else if (2 == align) {
            alignPrint = IPrinterController.ALIGN_RIGHT;
        }
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.setAlignment(alignPrint);
        // A title resets the font to index 0 without bold, after the alignment is applied.
        if (printTitle) {
            printController.setFont(0, false);
        }
    }


    @ReactMethod
    public void alignLeft() {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.setAlignment(IPrinterController.ALIGN_LEFT);
    }

    @ReactMethod
    public void alignCenter() {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.setAlignment(IPrinterController.ALIGN_CENTER);
    }

    @ReactMethod
    public void alignRight() {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.setAlignment(IPrinterController.ALIGN_RIGHT);
    }

    @ReactMethod
    public void printQRCode(boolean alignCenter, String imgStr) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        // The boolean picks center or left only; right alignment is not offered for QR codes.
        printController.printQRcode(alignCenter ? IPrinterController.ALIGN_CENTER : IPrinterController.ALIGN_LEFT, imgStr);
    }

    @ReactMethod
    public void printlnText(String str, boolean printTitle) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        // The font reset happens before alignment and text, so a title prints at index 0 non-bold;
        // left alignment is forced on each call, and one line feed follows the text.
        if (printTitle) {
            printController.setFont(0, false);
        }
        printController.setAlignment(IPrinterController.ALIGN_LEFT);
        printController.printText(str);
        printController.gotoNextLine(1);
    }

    @ReactMethod
    public void printlnTextWithDefaultAlign(String str, boolean printTitle) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        if (printTitle) {
            printController.setFont(0, false);
        }
        // Unlike printlnText, no alignment is set, so whatever alignment an earlier call left is
        // used.
        printController.printText(str);
        printController.gotoNextLine(1);
    }

    @ReactMethod
    public void printText(String str, boolean printTitle) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        if (printTitle) {
            printController.setFont(0, false);
        }
        printController.setAlignment(IPrinterController.ALIGN_LEFT);
        // No line feed follows, so a later call continues on the same line.
        printController.printText(str);
    }

    @ReactMethod
    public void printlnTextAlignRight(String str, boolean printTitle) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        if (printTitle) {
            printController.setFont(0, false);
        }
        printController.setAlignment(IPrinterController.ALIGN_RIGHT);
        printController.printText(str);
        printController.gotoNextLine(1);
    }

    @ReactMethod
    public void printTextAlignCenter(String str, boolean printTitle) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        if (printTitle) {
            printController.setFont(0, false);
        }
        printController.setAlignment(IPrinterController.ALIGN_CENTER);
        printController.printText(str);
    }

    @ReactMethod
    public void printTextAlignRight(String str, boolean printTitle) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        if (printTitle) {
            printController.setFont(0, false);
        }
        printController.setAlignment(IPrinterController.ALIGN_RIGHT);
        printController.printText(str);
    }

    @ReactMethod
    public void setFont(int fontSizeIndex, boolean isBold) {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        // fontSizeIndex is passed through as is; index 0 without bold is the setting the title
        // resets in other methods use.
        printController.setFont(fontSizeIndex, isBold);
    }

    @ReactMethod
    public void printColumnsString(ReadableArray colsTextArr, ReadableArray colsWidthArr, ReadableArray colsAlign) {
        // Parsing runs before the controller check. Widths and alignments must be JS arrays of
        // numbers so parseArray builds Integer arrays, which are unboxed into int arrays; an empty
        // JS array yields a zero-length array.
        String[] colsText = parseArray(colsTextArr);
        Integer[] colsWidth = parseArray(colsWidthArr);
        int[] colsWidthInt = new int[colsWidth.length];
        for (int i = 0; i < colsWidth.length; i++) {
            colsWidthInt[i] = colsWidth[i].intValue();
        }
        Integer[] colsAlign1 = parseArray(colsAlign);
        int[] colsAlignInt = new int[colsAlign1.length];
        for (int i = 0; i < colsAlign1.length; i++) {
            colsAlignInt[i] = colsAlign1[i].intValue();
        }
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.printColumnsString(colsText, colsWidthInt, colsAlignInt);
    }

    @ReactMethod
    public void printTable() {
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.printTable();
    }


    @ReactMethod
    public void printText1(String str, int align, float fontSize, boolean bold, boolean underline) {

        // 1 becomes ALIGN_CENTER, any other nonzero value ALIGN_RIGHT, and 0 is passed on
        // unchanged.
        if (align == 1) {
            align = IPrinterController.ALIGN_CENTER;
        } else if (align != 0) {
            align = IPrinterController.ALIGN_RIGHT;
        }
        final IPrinterController printController = getPrintController();
        if (printController == null) {
            return;
        }
        printController.setAlignment(align);
        // SunMi printers get bold and underline as raw ESC/POS commands, each explicitly switched
        // on or off on every call so an earlier setting does not carry over, then the text is
        // printed at fontSize.
        if (printController instanceof SunMiPrinterController) {
            if (bold) {
                printController.sendRawData(ESCUtil.boldOn());
            } else {
                printController.sendRawData(ESCUtil.boldOff());
            }
            if (underline) {
                printController.sendRawData(ESCUtil.underlineWithOneDotWidthOn());
            } else {
                printController.sendRawData(ESCUtil.underlineOff());
            }
            printController.printTextWithFont(str, fontSize);
        } else if (printController instanceof SpPrinterController) {
            printController.printTextWithFont(str, fontSize, bold);
            printController.printLineOnly();
        }
    }

    /**
     * The ReadableType of the first element decides the array type and how every element is read,
     * so elements are expected to share that type. Numbers are read with getInt; maps and nested
     * arrays are copied into HashMap and ArrayList. Null and any other unmatched type fall back to
     * String. An empty JS array gives empty, the zero-length array of the caller's element type
     * that the compiler passes when the caller gives none.
     */
    protected <T> T[] parseArray(ReadableArray readableArray, T... empty) {
        Object[] array;
        ArrayList<Object> list = readableArray.toArrayList();
        if (list != null && !list.isEmpty()) {
            ReadableType type = readableArray.getType(0);
            int size = readableArray.size();
            if (ReadableType.Number == type) {
                array = new Integer[size];
            } else if (ReadableType.Boolean == type) {
                array = new Boolean[size];
            } else if (ReadableType.Map == type) {
                array = new HashMap[size];
            } else if (ReadableType.Array == type) {
                array = new ArrayList[size];
            } else {
                array = new String[size];
            }

            for (int i = 0; i < readableArray.size(); i++) {
                array[i] = ReadableType.Number == type ? readableArray.getInt(i) :
                        ReadableType.Boolean == type ? readableArray.getBoolean(i) :
                                ReadableType.Map == type ? readableArray.getMap(i).toHashMap() :
                                        ReadableType.Array == type ? readableArray.getArray(i).toArrayList() : readableArray.getString(i);
            }
        } else {
            array = empty;
        }
        // The cast is unchecked, so if the first element's type does not match the caller's T, the
        // error appears where the caller stores the result, e.g. a String[] assigned to an
        // Integer[] variable.
        return (T[]) array;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @ReactMethod
    public void printA4(ReadableMap options, final Promise promise) {
        // The adapter is named after this module and receives the current activity, which may be
        // null, plus the promise, which this method does not resolve itself.
        A4PrinterAdapter printerAdapter = new A4PrinterAdapter(getName());
        printerAdapter.printA4(getCurrentActivity(), getReactApplicationContext(), options, promise);
    }
}
