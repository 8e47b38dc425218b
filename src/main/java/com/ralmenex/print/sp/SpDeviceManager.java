/*
 * Manages one Bluetooth printer connection through the printer SDK's PrinterInstance and reports
 * outcomes to a registered listener. connectDevice looks the device up by address and creates the
 * printer instance bound to mHandler. If the device is not yet bonded, it first requests pairing,
 * and a broadcast receiver starts the connect thread once bonding completes; otherwise it starts
 * the connect thread at once. The SDK's connect results arrive as handler messages, which update
 * deviceStatus, selectedAddress and the error address list before the listener is told. Turning
 * the Bluetooth adapter off also resets that state through the same receiver.
 */
package com.ralmenex.print.sp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralmenex.MainApplication;
import com.ralmenex.bluetooth.LocalBluetoothManager;
import com.ralmenex.print.manager.DeviceManagerStatus;
import com.ralmenex.print.manager.IDeviceListener;
import com.ralmenex.print.manager.IDeviceManager;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.List;

public class SpDeviceManager implements IDeviceManager {

	/**
	 * Cached status returned by getDeviceStatus(false); it stays CONNECT_FAILED until a handler
	 * message, adapter broadcast or status query changes it.
	 */
	private int deviceStatus = DeviceManagerStatus.CONNECT_FAILED;
	private boolean isConnected = false;

	public PrinterInstance myPrinter;
	private BluetoothDevice device;

	private IDeviceListener deviceListener;
	private String bluetoothAddress;
	private String selectedAddress;
	/**
	 * Holds every address whose attempt ended in FAILED or NODEVICE; repeats are appended again.
	 * Emptied by cleanErrorAddressList and when the adapter turns off.
	 */
	private List<String> errorAddressList = new ArrayList<String>();

	public String getSelectedAddress() {
		return selectedAddress;
	}

	public void cleanErrorAddressList() {
		errorAddressList.clear();
	}

	public void cleanSelectedAddress() {
		selectedAddress = "";
	}

	public List<String> getErrorAddressList() {
		return errorAddressList;
	}

	public void addErrorAddress(String errorAddress) {
		this.errorAddressList.add(errorAddress);
	}

	@Override
	public int getDeviceStatus(boolean checkStatus) {
		if (checkStatus) {
			// Querying the printer needs myPrinter to have been created by connectDevice.
			int printerStatus = myPrinter.getCurrentStatus();
			// Map the SDK printer status to the device status
			switch (printerStatus) {
			// Only codes 0, -1, -2 and -4 are mapped; any other code leaves deviceStatus at its
			// previous value.
			case 0:
				deviceStatus = DeviceManagerStatus.WORK_NORMAL;
				break;
			case -1:
				deviceStatus = DeviceManagerStatus.WORK_REPORT_ERROR;
				break;
			case -2:
				deviceStatus = DeviceManagerStatus.WORK_MISS_PAGER;
				break;
			case -4:
				deviceStatus = DeviceManagerStatus.WORK_OPEN_LID;
				break;
			}

		}
		return deviceStatus;
	}

	@Override
	public void setDeviceListener(IDeviceListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	@Override
	public void connectDevice(Object deviceAddress) {
		// The argument must be a String address. If no device matches, it returns without
		// notifying the listener and leaves myPrinter as it was.
		bluetoothAddress = (String) deviceAddress;
		device = LocalBluetoothManager.getInstance()
				.findBluetoothDeviceByAddress(bluetoothAddress);
		if (device == null) {
			return;
		}
		// The instance is created before pairing so that the bond receiver can connect it later;
		// its connect results are posted to mHandler.
		myPrinter = PrinterInstance.getPrinterInstance(device, mHandler);
		// The receiver is registered before pair is called so that the later BOND_BONDED broadcast
		// can reach it.
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			MainApplication.getInstance().getApplicationContext().registerReceiver(boundDeviceReceiver, filter);
			LocalBluetoothManager.getInstance().pair(bluetoothAddress);
		} else {
			// A bonded or bonding device connects at once, with openConnection run off the calling
			// thread.
			ConnectThread thread = new ConnectThread();
			thread.start();
		}
	}

	@Override
	public void disconnectDevice() {
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Built without a Looper argument, so it uses the looper of the thread that constructs this
	 * manager, and messages are handled on that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PrinterConstants.Connect.SUCCESS:
				deviceStatus = DeviceManagerStatus.CONNECT_SUCCESS;
				// 连接成功
				selectedAddress = bluetoothAddress;
				Log.e("", "BL at SpDeviceManager Handler() 连接SUCCESS!");
				if (deviceListener != null) {
					deviceListener.onConnect(DeviceManagerStatus.CONNECT_SUCCESS, selectedAddress);
				}
				break;
			case PrinterConstants.Connect.FAILED:
				deviceStatus = DeviceManagerStatus.CONNECT_FAILED;
				// Only FAILED and NODEVICE record the attempted address as an error; CLOSED clears
				// the selection without recording it.
				errorAddressList.add(bluetoothAddress);
				selectedAddress = "";
				if (deviceListener != null) {
					deviceListener.onConnect(DeviceManagerStatus.CONNECT_FAILED, selectedAddress);
				}
				Log.e("", "BL at SpDeviceManager Handler() 连接失败!");
				break;
			case PrinterConstants.Connect.CLOSED:
				deviceStatus = DeviceManagerStatus.CONNECT_FAILED;
				isConnected = false;
				selectedAddress = "";
				Log.e("", "BL at SpDeviceManager Handler() 连接关闭!");
				if (deviceListener != null) {
					deviceListener.onConnect(DeviceManagerStatus.CONNECT_FAILED, selectedAddress);
				}
				break;
			case PrinterConstants.Connect.NODEVICE:
				errorAddressList.add(bluetoothAddress);
				deviceStatus = DeviceManagerStatus.CHECK_NO_PRINTER;
				selectedAddress = "";
				if (deviceListener != null) {
					deviceListener
							.onConnect(DeviceManagerStatus.CHECK_NO_PRINTER, selectedAddress);
				}
				Log.e("", "No devices can connect");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * isConnected takes the result of openConnection here and returns to false only on a CLOSED
	 * message. initPrinter runs whether or not the open succeeded.
	 */
	private class ConnectThread extends Thread {
		@Override
		public void run() {
			if (myPrinter != null) {
				isConnected = myPrinter.openConnection();
				myPrinter.initPrinter();
			}
		}
	}

	private BroadcastReceiver boundDeviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bond changes for other devices are ignored.
				if (dev.equals(device)) {
					switch (dev.getBondState()) {
					case BluetoothDevice.BOND_BONDING:
						Log.i("", "bounding......");
						break;
					case BluetoothDevice.BOND_BONDED:
						// The receiver is unregistered on BONDED or NONE but kept during BONDING,
						// so each registration serves one pairing attempt.
						context.unregisterReceiver(boundDeviceReceiver);
						if (myPrinter != null){
							ConnectThread thread = new ConnectThread();
							thread.start();
						}
						break;
					case BluetoothDevice.BOND_NONE:
						Log.i("", "");
						context.unregisterReceiver(boundDeviceReceiver);
						Log.i("", "bound cancel");
						break;
					default:
						break;
					}

				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// STATE_OFF clears the selection and error list and reports WORK_REPORT_ERROR. The
				// receiver stays registered.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if (state == BluetoothAdapter.STATE_OFF) {
					deviceStatus = DeviceManagerStatus.WORK_REPORT_ERROR;
					selectedAddress = "";
					cleanErrorAddressList();
					if (deviceListener != null) {
						deviceListener.onConnect(DeviceManagerStatus.WORK_REPORT_ERROR,
								selectedAddress);
					}
				}
			}
		}
	};

	@Override
	public void closeDevice() {
		if(myPrinter != null){
			try{
				// Errors from closing are logged and swallowed. isConnected and selectedAddress
				// are not reset here.
				myPrinter.closeConnection();
			}catch(Exception e){
				Log.e("DeviceManager", "closeDevice error.", e);
			}
		}
		
	}

	public PrinterInstance getMyPrinter() {
		return myPrinter;
	}

}
