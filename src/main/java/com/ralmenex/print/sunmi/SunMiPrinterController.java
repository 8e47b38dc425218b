/*
 * Implements IPrinterController by forwarding each print operation to the printer AIDL service
 * held by a SunmiDeviceManager, which the constructor creates. Most operations first call check(),
 * which refreshes the printer status and refuses only when the printer is out of paper or its
 * cover is open. The boolean results report that check alone: service errors are logged and
 * swallowed, and the shared callback only logs outcomes. Formatting calls such as setAlignment,
 * setFont and the bold raw-data commands change printer state that later text calls inherit, so
 * they must be sent before the text they affect.
 */
package com.ralmenex.print.sunmi;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralmenex.print.controller.IPrinterController;
import com.ralmenex.print.manager.IDeviceListener;
import com.ralmenex.print.manager.IDeviceManager;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunMiPrinterController implements IPrinterController {

    private static final String TAG = SunMiPrinterController.class.getSimpleName();
    private static final int FONT_SIZE_BIG_45 = 45;
    private static final int FONT_SIZE_BIG = 35;
    private static final int FONT_SIZE_DEFAULT = 25;

    /**
     * Shared by every service call that passes a callback. Each method only logs to logcat, so
     * print results and exceptions reported by the service never reach the callers of this class.
     */
    ICallback callback = new ICallback() {
        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {
            Log.e("PrintCallback", isSuccess + "");
        }

        @Override
        public void onReturnString(String result) throws RemoteException {
            Log.e("PrintCallback", result + "");
        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {

            Log.e("PrintCallback", code + " " + msg);

        }

        @Override
        public void onPrintResult(int code, String msg) throws RemoteException {
            Log.e("PrintCallback", code + " " + msg);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private SunmiDeviceManager sunmiDeviceManager;

    public SunMiPrinterController() {
        sunmiDeviceManager = new SunmiDeviceManager();
    }

    /**
     * Refreshes the status from the service with getDeviceStatus(true) and fails only for the two
     * codes in SunmiDeviceConfig. Any other value, including the connection codes the manager
     * stores, lets the operation proceed.
     */
    private boolean check() {
        int status = this.sunmiDeviceManager.getDeviceStatus(true);
        switch (status) {
            case SunmiDeviceConfig.SUNMI_PRINTER_STATUS_OUT_CAP:
            case SunmiDeviceConfig.SUNMI_PRINTER_STATUS_OUT_PAPER:
                return false;
            default:
                return true;
        }
    }

    private IWoyouService getAidlService() {
        return this.sunmiDeviceManager.getPrintService();
    }

    @Override
    public void setDeviceListener(IDeviceListener deviceListener) {
        sunmiDeviceManager.setDeviceListener(deviceListener);
    }

    @Override
    public boolean setAlignment(int align) {
        if(!this.check()) {
            return false;
        }
        try {
            // Maps the interface constants to service codes: ALIGN_RIGHT becomes 2 and
            // ALIGN_CENTER becomes 1. Any other value is passed through unchanged.
            this.sunmiDeviceManager.getPrintService().setAlignment(align == ALIGN_RIGHT ? 2 : align == ALIGN_CENTER ? 1 : align, callback);
        } catch (Exception e) {
            Log.e(TAG, "setAlignment error.", e);
        }
        // Also reached after a logged exception, so true means only that check() passed, not that
        // the printer accepted the command.
        return true;
    }

    @Override
    public boolean setFont(int size) {
        if(!this.check()) {
            return false;
        }
        try {
            this.getAidlService().setFontSize(size, callback);
        } catch (Exception e) {
            Log.e(TAG, "setFontSize error.", e);
        }
        return true;
    }

    @Override
    public boolean printText(String text) {
        if(!this.check()) {
            return false;
        }
        try {
            this.getAidlService().printText(text, callback);
        } catch (Exception e) {
            Log.e(TAG, "printText error.", e);
        }
        return true;
    }

    @Override
    public void printTextWithFont(String text, float fontSize) {
        // Unlike the boolean methods, this skips check() and passes a null callback, so failures
        // show up only as a printed stack trace.
        try {
            getAidlService().printTextWithFont(text, null, fontSize, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void printTextWithFont(String text, float fontSize, boolean isBold) {
        try {
            // Bold is sent as a raw command before the text and is not reset afterwards, so it
            // stays in effect for following text until it is changed.
            getAidlService().sendRAWData(isBold ? ESCUtil.boldOn() : ESCUtil.boldOff(), null);
            getAidlService().printTextWithFont(text, null, fontSize, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean printLineOnly() {
        if(!this.check()) {
            return false;
        }
        try {
            // Forces the default size (25) so the dotted row always has the same width. printText
            // then repeats the status check.
            this.getAidlService().setFontSize(FONT_SIZE_DEFAULT, callback);
            this.printText(".............................\n");
        } catch (Exception e) {
            Log.e(TAG, "printLine error.", e);
        }
        return true;
    }

    @Override
    public boolean printLine(int count) {
        if(!this.check()) {
            return false;
        }
        try {
            this.getAidlService().setFontSize(FONT_SIZE_DEFAULT, callback);
            // A count of zero or less prints nothing, though the font size is still reset. Each
            // row is followed by one line wrap, and both inner calls check the status again with
            // their results ignored.
            for (int i = 0; i < count; i++) {
                this.printText(".............................\n");
                this.gotoNextLine(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "printLine error.", e);
        }
        return true;
    }

    @Override
    public boolean gotoNextLine(int line) {
        if(!this.check()) {
            return false;
        }
        try {
            this.getAidlService().lineWrap(line, callback);
        } catch (Exception e) {
            Log.e(TAG, "setFontSize error.", e);
        }
        return true;
    }

    @Override
    public boolean printImage(Bitmap bitmap) {
        if(!this.check()) {
            return false;
        }
        try {
            this.getAidlService().printBitmap(bitmap, callback);
            // Feeds one line after the bitmap so that following output starts below it.
            this.getAidlService().lineWrap(1, callback);
        } catch (Exception e) {
            Log.e(TAG, "setFontSize error.", e);
        }
        return true;
    }

    @Override
    public boolean sendRawData(byte[] b) {
        if(!this.check()) {
            return false;
        }
        try {
            this.getAidlService().sendRAWData(b, callback);
        } catch (Exception e) {
            Log.e(TAG, "setFontSize error.", e);
        }
        return true;
    }

    @Override
    public boolean printQRcode(int align, String content) {
        // setAlignment doubles as the status check, so a failed check returns false before the
        // alignment or the QR code is sent.
        if(!this.setAlignment(align)) {
            return false;
        }
        try {
            // module size 4, error correction level 3
            this.getAidlService().printQRCode(content, 4, 3, callback);
        } catch (Exception e) {
            Log.e(TAG, "setFontSize error.", e);
        }
        return true;
    }

    @Override
    public boolean setFont(int size, boolean isBold) {
        if(!this.check()) {
            return false;
        }
        try {
            // Bold is set with a raw command and a null callback, before the font size is applied.
            if(isBold) {
                this.getAidlService().sendRAWData(ESCUtil.boldOn(), null);
            } else {
                this.getAidlService().sendRAWData(ESCUtil.boldOff(), null);
            }
            this.getAidlService().setFontSize(size, callback);
        } catch (Exception e) {
            Log.e(TAG, "setFontSize error.", e);
        }
        return true;
    }


    private static final byte ESC = 0x1B;

    private byte[] boldOn() {
        return new byte[]{ESC, 0x45, 0x0F};
    }

    private byte[] boldOff() {
        return new byte[]{ESC, 0x45, 0x00};
    }

    @Override
    public void printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign) {
        try {
            // The three arrays are forwarded as parallel per-column lists, with no status check
            // and no length check here.
            getAidlService().printColumnsString(colsTextArr, colsWidthArr, colsAlign, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean cutPager() {

        return true;
    }

    @Override
    public void printTable() {

    }

    @Override
    public IDeviceManager getDeviceManager() {
        return sunmiDeviceManager;
    }

    @Override
    public void closeManager() {
        // Unbinding is delegated to the manager, which also drops its connection object.
        sunmiDeviceManager.closeDevice();

    }

}
