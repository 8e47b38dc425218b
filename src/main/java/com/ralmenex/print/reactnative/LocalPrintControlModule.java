/*
 * Exposes local printer commands to JavaScript as the React Native module LocalPrintControl. Each
 * method fetches the app's local printer controller and, only if one exists, forwards a single
 * command to it; with no controller the call does nothing. The methods return nothing and report
 * no errors, so JavaScript cannot tell from them whether a command reached a printer. Table and
 * image calls first check and convert their input, and drop the command when it does not pass.
 */
package com.ralmenex.print.reactnative;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralmenex.MainApplication;
import com.ralmenex.print.entity.TableContent;
import com.zhiyi.cxm.util.DigestUtil;
import com.zhiyi.cxm.util.JsonUtil;

public class LocalPrintControlModule extends ReactContextBaseJavaModule {

    public LocalPrintControlModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // The name JavaScript uses to reach this module among the native modules.
        return "LocalPrintControl";
    }


    /**
     * 打印文本
     */
    @ReactMethod
    public void printText(String content) {
        // Repeated in every method: the controller is fetched on each call rather than kept here,
        // and a null controller turns the call into a no-op.
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().printText(content);
    }

    /**
     * 打印二维码
     *
     * @param side
     * @param qrcode
     */
    @ReactMethod
    public void printQrCode(int side, String qrcode) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().printQRcode(side, qrcode);
    }

    /**
     * 打印条形码
     *
     * @param align
     * @param barcode
     */
    @ReactMethod
    public void printBarCode(int align, String barcode) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().printBarCode(align, barcode);
    }

    /**
     * 打印表格
     *
     * @param jsonParam {@link TableContent}
     */
    @ReactMethod
    public void printTable(String jsonParam) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        // jsonParam is parsed into TableContent, whose three column arrays describe the text,
        // width and alignment of each column.
        TableContent tableContent = JsonUtil.fromJson(jsonParam, TableContent.class);
        // A missing array of any of the three kinds means nothing is printed.
        if (null == tableContent.getColsTextArr() || null == tableContent.getColsWidthArr() || null == tableContent.getColsAlign())
            return;
        // All three arrays must be of equal length; for example, three texts with two widths print
        // nothing.
        if (tableContent.getColsTextArr().length == tableContent.getColsWidthArr().length && tableContent.getColsWidthArr().length == tableContent.getColsAlign().length)
            MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().printColumnsString(tableContent.getColsTextArr(), tableContent.getColsWidthArr(), tableContent.getColsAlign());
    }

    /**
     * 打印图片
     *
     * @param base64 图片base64内容
     */
    @ReactMethod
    public void printImage(String base64) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        // Decoded with Base64.DEFAULT; empty or undecodable input ends the call without printing.
        byte[] decode = DigestUtil.base64decode(base64, Base64.DEFAULT);
        if (null == decode || decode.length == 0) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        // Null when the bytes are not an image BitmapFactory can read, in which case nothing is
        // printed.
        if (null == bitmap) return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().printImage(bitmap);
    }

    /**
     * 切纸
     */
    @ReactMethod
    public void cutPager() {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().cutPager();
    }

    /**
     * 设置文字对齐方式
     *
     * @param align
     */
    @ReactMethod
    public void setAlign(final int align) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().setAlign(align);
    }

    /**
     * 设置字体大小
     *
     * @param font
     */
    @ReactMethod
    public void setFont(int font) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().setFont(font);
    }

    /**
     * 设置字体加粗
     *
     * @param isBold
     */
    @ReactMethod
    public void setBold(boolean isBold) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().setBold(isBold);
    }

    /**
     * 换行
     *
     * @param lineSpace
     */
    @ReactMethod
    public void gotoNextLine(int lineSpace) {
        if (null == MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController())
            return;
        MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterController().gotoNextLine(lineSpace);
    }


}
