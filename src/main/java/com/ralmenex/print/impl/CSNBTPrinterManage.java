/*
 * Drives one Bluetooth receipt printer through the CSN SDK: the constructor wires a CSNPOS command
 * handle to a CSNBTPrinting link, and every later write goes through that handle's IO. Connection
 * state lives in isConnected, which the link callbacks, forced status queries and connect all
 * update; getStatus(false) only reads it. connect looks up a bonded device by address, then opens
 * the link on a worker thread and confirms it with a live status query before reporting to the
 * listener. The constructor also overwrites the static instance, so getInstance returns the most
 * recently built object.
 */
package com.ralmenex.print.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.csnprintersdk.csnio.CSNBTPrinting;
import com.csnprintersdk.csnio.CSNPOS;
import com.csnprintersdk.csnio.csnbase.CSNIOCallBack;
import com.ralmenex.MainApplication;
import com.ralmenex.print.entity.LocalPrinter;
import com.ralmenex.print.manager.LocalPrinterManage;
import com.ralmenex.utils.PrinterUtil;
import com.zhiyi.cxm.util.LogUtil;
import com.zhiyi.cxm.util.ThreadUtil;

import java.util.Iterator;
import java.util.Set;

/**
 * 蓝牙打印管理
 *
 */
public class CSNBTPrinterManage implements LocalPrinterManage {

  private static final String charsetName = "";
  private static     final String TAG             = CSNBTPrinterManage.class.getSimpleName();
  private static final int    PRINTER_STATUS_EXCEPTION = -999;

  private static   CSNBTPrinterManage instance;
  private          CSNPOS             printer;//打印机Socket
  private          CSNBTPrinting          mBt;//打印机Socket

  /**
   * Cleared by the open-failed and close callbacks and set by Open and by forced status reads; a 0
   * result from getStatus(false) depends only on this flag.
   */
  private boolean                           isConnected;//标识打印机是否处理连接状态
  /**
   * Guards against overlapping connect calls; it is cleared when the device is not found and after
   * the worker thread reports a result.
   */
  private boolean                           isRequestConnecting = false;
  /**
   * Volatile so the double-checked creation in getDefaultPrinter publishes a fully built object.
   */
  private volatile LocalPrinter     myPrinter;

  public CSNBTPrinterManage() {
    printer = new CSNPOS();
    mBt = new CSNBTPrinting();
    instance = this;
    mBt.SetCallBack(new CSNIOCallBack() {
      @Override
      public void  OnOpen() {
      }

      @Override
      public void  OnOpenFailed() {
        isConnected = false;
      }

      @Override
      public void OnClose() {
        isConnected = false;
      }
    });
    printer.Set(mBt);
  }


  public static CSNBTPrinterManage getInstance() {
    if (instance == null) {
      instance = new CSNBTPrinterManage();
    }
    return instance;
  }

  @Override
  public synchronized int getStatus(boolean isForce) {
    if (isForce) {//实时读取 打印机状态
      int status = getRealPrinterStatus();
      if (PRINTER_STATUS_EXCEPTION != status) {
        isConnected = status == 0;
      }
      return status;
    }
    //判断软件连接标识
    return isConnected ? 0 : -1;
  }

  @Override
  public LocalPrinter getDefaultPrinter() {
    if (printer == null) {
      return null;
    }
    if (myPrinter == null) {
      synchronized (this) {
        if (myPrinter == null) {
          myPrinter = new LocalPrinter();
          myPrinter.setName(charsetName);
        }
      }
    }
    return myPrinter;
  }

  /**
   * Maps a live status query to 0 for true and -1 for false, returns -1 when there is no handle,
   * and returns PRINTER_STATUS_EXCEPTION when the query throws.
   */
  private int getRealPrinterStatus() {
    try {
      if (printer != null) {
        return printer.POS_RTQueryStatus(new byte[1], 1, 2000,3)?0:-1;
      }
      return -1;
    } catch (Exception e) {
      LogUtil.e(TAG, "getCurrentStatus error.", e);
    }
    return PRINTER_STATUS_EXCEPTION;
  }



  @Override
  public void connect(String device, @NonNull DeviceConnectionListener listener) {

    if (isRequestConnecting) {
      runOnUiThread(() -> listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "正在连接设备！"));
      return;
    }
    isRequestConnecting = true;
    BluetoothDevice blueToothDevice = doDiscovery(device);
    if (blueToothDevice == null) {
      //未找到已配对的设备
      runOnUiThread(() -> {
        listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "");
        isRequestConnecting = false;
      });
      return;
    }

    runOnAsyncThread(() -> {
      // 建立连接
      try {
        // Closes any earlier link before reopening; a failure here is only logged so the open is
        // still attempted.
        mBt.Close();
      } catch (Exception e) {
        LogUtil.e(TAG, "closeConnection fail.", e);
      }

      try {
        isConnected = mBt.Open(device, MainApplication.getInstance());
      } catch (Exception e) {
        LogUtil.e(TAG, "openConnection fail.", e);
      }
      LogUtil.d(TAG, "Connect result: " + isConnected);
      // A forced query checks that the opened link really answers and overwrites isConnected with
      // that answer.
      int connectStatus = getStatus(true);
      LogUtil.d(TAG, "Connect connectStatus: " + connectStatus);
      if (connectStatus == 0) {
        LogUtil.d(TAG, "connect success.");
        listener.onConnectResult(DeviceConnectionListener.RESULT_SUCCESS, "已连接到蓝牙设备！");
        isRequestConnecting = false;
      } else {
        LogUtil.e(TAG, "connect fail, unknown error..");
        listener.onConnectResult(DeviceConnectionListener.RESULT_FAIL, "");
        isRequestConnecting = false;
      }
    });
  }


  @Override
  public void disconnect() {
    mBt.Close();
  }

  /**
   * Returns the first bonded device whose address equals deviceName. It returns null if the
   * adapter is missing or disabled, if nothing is bonded, or if no address matches.
   */
  private BluetoothDevice doDiscovery(String deviceName) {
    BluetoothDevice pairedBluetoothDevice = null;
    BluetoothAdapter blueToothAdapter = PrinterUtil.getBlueToothAdapter();
    if (blueToothAdapter == null) {
      return pairedBluetoothDevice;
    }

    if (!blueToothAdapter.isEnabled()) {
      return pairedBluetoothDevice;
    }

    Set<BluetoothDevice> pairedDevices = blueToothAdapter.getBondedDevices();
    if (pairedDevices != null && !pairedDevices.isEmpty()) {
      for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
        BluetoothDevice bluetoothDevice = iterator.next();
        if (deviceName.equals(bluetoothDevice.getAddress())) {
          pairedBluetoothDevice = bluetoothDevice;
          break;
        }
      }
    }
    return pairedBluetoothDevice;
  }

  private void runOnUiThread(Runnable runnable) {
    ThreadUtil.getInstance().runOnUiThread(runnable);
  }

  private void runOnAsyncThread(Runnable runnable) {
    ThreadUtil.getInstance().execute(runnable);
  }

  public CSNPOS getPrintHandle() {
    return printer;
  }

  /**
   * Out-of-range arguments fall back to 0: k, isBold and isUnderLine must be 0 or 1, and the size
   * factors must be 0..7. For example, setFont(0, 2, 2, 1, 0) sends k2 = 0x08 (bold in bit 3) and
   * k3 = 0x22 (width in the high nibble, height in the low nibble).
   */
  public void setFont(int k, int widthTime, int heightTime, int isBold, int isUnderLine) {
    byte k2 = 0x0; // 字体、加粗、下划线
    byte k3 = 0x0; // 设置倍高倍宽
    // 据打印机型号写入指令
    k2 = (byte) (k2 | (byte) ((isBold == 0 || isBold == 1) ? isBold : 0) << 3);
    k2 = (byte) (k2 | (byte) ((isUnderLine == 0 || isUnderLine == 1) ? isUnderLine : 0) << 7);
    k2 = (byte) (k2 | (byte) ((k == 0 || k == 1) ? k : 0) << 0);

    byte buff[] = new byte[]{27, 33, k2};
    sendBytesData(buff);

    byte width = (byte) ((widthTime < 0 || widthTime > 7) ? 0 : widthTime);
    byte height = (byte) ((heightTime < 0 || heightTime > 7) ? 0 : heightTime);
    k3 = (byte) (k3 | (byte) (width << 4));
    k3 = (byte) (k3 | height);
    buff = new byte[]{29, 33, k3};
    sendBytesData(buff);
  }


  public int printText(String text) {
    byte[] bs = null;
    try {
      bs = text.getBytes(charsetName);
    } catch (Exception e) {
      bs = text.getBytes();
    }
    return sendBytesData(bs);

  }

  public void cutPaper() {
    byte[] cmd = new byte[]{};
    sendBytesData(cmd);
  }


  /**
   * Writes the whole array through the handle's IO and returns whatever Write returns.
   */
  public int sendBytesData(byte[] bytes) {
    return printer.GetIO().Write(bytes, 0, bytes.length);
  }
}
