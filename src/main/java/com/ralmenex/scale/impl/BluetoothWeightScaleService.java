/*
 * Manages one RFCOMM Bluetooth connection to a weighing scale and turns its text output into
 * weight strings. connectToDevice opens the socket under a lock, and startReading then starts a
 * CommunicationThread that reads chunks, parses each with parseWeight and posts the result to the
 * caller's Handler. State changes and errors go to the same Handler as BluetoothMessage objects.
 * currentState, currentSocket and communicationThread are shared between caller threads, the
 * reader thread and the main-looper reconnect Handler. Failures disconnect and, only when
 * autoReconnect is on, schedule up to three delayed reconnects.
 */
package com.ralmenex.scale.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralmenex.entity.BluetoothMessage;
import com.zhiyi.cxm.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 蓝牙称重服务
 */
@SuppressLint("MissingPermission")
public class BluetoothWeightScaleService {
    // ====================== 常量定义 ======================
    private static final String TAG = "BluetoothWeightScale";
    private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long RECONNECT_DELAY = 2000; // 重连间隔
    private static final int CONNECTION_TIMEOUT = 6000; // 连接超时

    // 状态定义（精简为连接生命周期关键状态）
    public static final int STATE_NONE = 0;         // 无连接
    public static final int STATE_CONNECTING = 1;   // 连接中
    public static final int STATE_CONNECTED = 2;    // 已连接

    /**
     * These values become Message.what in sendMessage and are matched by DefaultScaleService's
     * handler.
     */
    public  final static class MessageType {
        public static final int STATE_CHANGE = 1;
        public static final int DATA_RECEIVED = 2;
        public static final int ERROR = 4;
    }

    /**
     * A read that returns fewer bytes than this is dropped without parsing.
     */
    private static final int PACK_MIN_SIZE = 12;
    private static final int BUFFER_SIZE = 28;   // 缓冲区大小
    // 最大重连次数
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * Matches N, an optional T, an optional sign, spaces, a decimal number and the unit kg or sj;
     * for example "NT+ 12.50 kg" yields group 1 "12.50" and group 2 "kg".
     */
    String regex = "NT?[+-]?\\s*([0-9]+(?:\\.[0-9]+)?)\\s*(kg|sj)";
    Pattern pattern = Pattern.compile(regex);

    // 打印数据的正则表达式，提取数值和kg

    String parseWeight(String strValue) {

        try {
            if (strValue == null)
                return "";
            // 打印数据异常时返回 ""
            Matcher matcher = pattern.matcher(strValue);
            // The sign is read from the whole match, so "N- 3.2 kg" becomes "-3.2 kg" while a plus
            // sign is dropped, giving "12.50 kg"; null input, no match or any exception gives an
            // empty string.
            if (matcher.find() && matcher.groupCount() > 1) {
                // 提取正号或负号
                String sign = matcher.group().contains("-") ? "-" : "";
                // 提取数值
                String weight = matcher.group(1);
                // 提取单位
                String unit = matcher.group(2);

                return sign +  weight + " " + unit;
            } else {
                return "";
            }
        } catch (Exception e) {
            // 发生异常时返回""
            return "";
        }
    }


    // ====================== 成员变量 ======================
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler messageHandler;
    private BluetoothDevice currentDevice;
    private BluetoothSocket currentSocket;
    private CommunicationThread communicationThread;
    /**
     * Changed only through updateState; the reader loop also stops once the state leaves
     * STATE_CONNECTED.
     */
    private int currentState = STATE_NONE;
    /**
     * Counts scheduled reconnects; reset to 0 on a successful connection or once the limit is hit.
     */
    private int reconnectAttempts = 0;
    private boolean autoReconnect = false;
    /**
     * Bound to the main looper, so reconnect delays are timed there and disconnect can cancel the
     * pending ones.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Serialises connectToDevice; no other method takes it.
     */
    private final Object lock = new Object();

    // 添加一个标志来控制是否需要开始读取数据
    private boolean isReadingEnabled = false;

    // ====================== 主线程通信工具 ======================
    private void sendMessage(BluetoothMessage messageObj) {
        // The message type becomes Message.what and the message object travels as obj, so the
        // receiving Handler can switch on either.
        Message msg = messageHandler.obtainMessage(messageObj.type, messageObj);

        messageHandler.sendMessage(msg);
    }

    // ====================== 初始化方法 ======================
    public BluetoothWeightScaleService(Context context, Handler handler) {
        // The context argument is not used; the default adapter may be null on hardware without
        // Bluetooth, which isBluetoothAvailable checks.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.messageHandler = handler;


    }



    // ====================== 公共API ======================
    /** 检查蓝牙是否可用（存在且已开启） */
    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /** 设置自动重连开关 */
    public void setAutoReconnect(boolean enabled) {
        this.autoReconnect = enabled;
    }

    /** 检查连接状态（含发送测试） */
    public boolean isConnected() {
        // Beyond the state check this writes one byte through testSend, so each status query sends
        // data to the device and can block.
        return currentState == STATE_CONNECTED && testSend();
    }

    public void connectToDevice(BluetoothDevice device) {
        if (!isBluetoothAvailable()) {
            notifyError("蓝牙不可用");
            return;
        }

        // The whole blocking socket.connect runs inside the lock, so concurrent connect calls run
        // one after another.
        synchronized (lock) {
            // 如果是同一个设备且正在连接中，则不重复连接
            if (currentDevice != null && currentDevice.getAddress().equals(device.getAddress()) &&
                    currentState == STATE_CONNECTING) {
                return;
            }

            // 取消之前的连接
            disconnect();
            // The disconnect() just before has already cancelled pending reconnects, stopped any
            // reader and closed the old socket before the new device is recorded.
            currentDevice = device;
            updateState(STATE_CONNECTING);

            BluetoothSocket socket = null;
            try {
                // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
                // connections.
                bluetoothAdapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                socket.connect();
                handleSuccessfulConnection(socket);
            } catch (Exception e) {
                // 捕获所有异常，不区分类型
                Log.e(TAG, "Connection failed", e);
                // The half-open socket is closed here because handleConnectionFailure's disconnect
                // only closes currentSocket, which this socket never became.
                try {
                    if (socket != null) socket.close();
                } catch (Exception closeError) {
                    Log.e(TAG, "Socket close failed", closeError);
                }
                handleConnectionFailure("连接失败");
            }
        }
    }

    /** 手动重连（限制重试次数） */
    public void reconnect() {
        // Once three attempts have been used, the counter goes back to 0 and an error is sent
        // instead of another try being scheduled.
        if (currentDevice == null || reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            reconnectAttempts = 0;
            notifyError("重连次数超过限制");
            return;
        }

        reconnectAttempts++;
        notifyStateChange("正在进行第 " + reconnectAttempts + " 次重连");
        // The delay runs on the main looper; the blocking connect then runs on a worker thread.
        reconnectHandler.postDelayed(() -> ThreadUtil.getInstance().execute(() -> connectToDevice(currentDevice)),RECONNECT_DELAY );
    }

    /** 断开连接 */
    public void disconnect() {
        // Passing null removes every pending reconnect callback on this Handler.
        reconnectHandler.removeCallbacksAndMessages(null);

        if (communicationThread != null) {
            // The reader is cancelled before the socket is closed, so the read that fails on close
            // finds isRunning false and neither reports a lost connection nor triggers a
            // reconnect.
            communicationThread.cancel();
            communicationThread = null;
        }

        if (currentSocket != null) {
            try {
                currentSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "Socket close failed", e);
            }
            currentSocket = null;
        }

        updateState(STATE_NONE);
    }

    /** 发送数据（自动处理异常） */
    public void sendData(byte[] data) {
        // isConnected has already sent a test byte before the payload is written.
        if (!isConnected() || currentSocket == null) {
            notifyError("未连接到设备");
            return;
        }

        try {
            currentSocket.getOutputStream().write(data);
        } catch (Exception e) {
            Log.e(TAG, "Data write failed", e);
            notifyError("数据发送失败");
        }
    }

    /** 连接有效性测试 */
    public boolean testSend() {
        if (currentSocket == null || !currentSocket.isConnected()) return false;

        try {
            // A write that throws marks the link as broken; success only means the byte was handed
            // to the stream.
            currentSocket.getOutputStream().write(0x01);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ====================== 内部方法 ======================

    private void handleSuccessfulConnection(BluetoothSocket socket) {
        this.currentSocket = socket;
        reconnectAttempts = 0;
        // 只在启用数据读取时创建并启动通信线程
        if (isReadingEnabled) {
            // A reader starts here only if reading was enabled earlier; otherwise startReading
            // must be called after the connection exists.
            communicationThread = new CommunicationThread(currentSocket);
            communicationThread.start();
        }

        updateState(STATE_CONNECTED);
    }

    private void handleConnectionFailure(String reason) {
        // disconnect posts a STATE_NONE change before the error, so listeners see the state first.
        disconnect();
        notifyError(reason);
        if (autoReconnect) reconnect();
    }

    private void updateState(int newState) {
        currentState = newState;
        // Every state update is pushed to the Handler, including repeats of the same state.
        sendMessage(new BluetoothMessage.Builder(MessageType.STATE_CHANGE).setState(newState).build());
    }

    private void notifyStateChange(String message) {
        // Sends the current state unchanged with a text message; reconnect uses it to report
        // progress.
        sendMessage(new BluetoothMessage.Builder(MessageType.STATE_CHANGE).setState(currentState).setMessage(message).build());
    }

    private void notifyError(String error) {
        sendMessage(new BluetoothMessage.Builder(MessageType.ERROR).setState(currentState).setMessage(error).build());
    }

    // ====================== 通信线程 ======================
    private class CommunicationThread extends Thread {
        private final InputStream inputStream;


        /**
         * volatile, because cancel is called from other threads while run reads the flag on each
         * pass.
         */
        private volatile boolean isRunning = true;

        CommunicationThread(BluetoothSocket socket) {
            InputStream tmpIn = null;

            try {
                tmpIn = socket.getInputStream();
            } catch (Exception e) {
                Log.e(TAG, "Socket stream creation failed", e);
            }

            // If getInputStream failed this stays null, and the first read in run throws and takes
            // the failure path.
            this.inputStream = tmpIn;

        }

        @Override
        public void run() {
            Log.d(TAG, "Communication thread started");
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int readCount;

                // The loop stops after cancel or a state change, but only between reads, since
                // read blocks until data arrives or the socket is closed.
                while (isRunning  && currentState == STATE_CONNECTED) {
                    // 读取数据数组数据
                    readCount = inputStream.read(buffer);
                    // End of stream: the device is gone, handled as a lost connection below.
                    if(readCount == -1) throw new IOException("End of stream");
                    // Each read of at least 12 bytes is decoded with the platform default charset
                    // and parsed on its own; a chunk the pattern does not match is sent as an
                    // empty string.
                    if (readCount >= PACK_MIN_SIZE  ) sendMessage(new BluetoothMessage.Builder(MessageType.DATA_RECEIVED) .setData(parseWeight(new String(buffer, 0, readCount))).build());
                }
            } catch (Exception e) {
                // A failure after cancel comes from the socket being closed on purpose and is
                // ignored.
                if (isRunning) {
                    Log.e(TAG, "Connection lost", e);
                    handleConnectionFailure("蓝牙连接已断开");
                }
            }
            Log.d(TAG, "Communication thread stopped");
        }


        public void cancel() {
            isRunning = false;
        }
    }

    /**
     * 停止数据读取并销毁通信线程
     */
    public void stopReading() {
        // Clearing the flag keeps handleSuccessfulConnection from starting a reader after a later
        // connection.
        isReadingEnabled = false;
        if (communicationThread != null) {
            // cancel only clears the flag; a thread blocked in read keeps running until data
            // arrives or the socket closes.
            communicationThread.cancel();
            communicationThread = null;
            Log.d(TAG, "Data reading stopped, communication thread destroyed");
        }
    }

    /**
     * 开始数据读取，只在设备已连接时生效
     */
    public void startReading() {
        // isConnected writes a test byte, so this check can block; DefaultScaleService calls this
        // method on a worker thread.
        if (!isConnected()) {
            Log.e(TAG, "Cannot start reading: device not connected");
            return;
        }

        // 如果已经有一个通信线程在运行，则不创建新的
        if (communicationThread != null) {
            Log.w(TAG, "Communication thread already exists");
            return;
        }

        // Setting the flag also makes handleSuccessfulConnection start a reader after future
        // connections.
        isReadingEnabled = true;
        // 创建并启动新的通信线程
        communicationThread = new CommunicationThread(currentSocket);
        communicationThread.start();
        Log.d(TAG, "Data reading started, new communication thread created");
    }

    /**
     * 获取当前数据读取状态
     * @return true如果正在读取数据，false否则
     */
    public boolean isReading() {
        // Both must hold; stopReading clears both, while startReading sets them only for a live
        // connection.
        return communicationThread != null && isReadingEnabled;
    }


}
