/*
 * Carries out LocalPrinterController operations on an SPRT PrinterInstance, looked up again on
 * every call through the application's PrintInstanceManage. Most operations first run check() and
 * quietly do nothing when it fails; init and cutPager only need a printer to exist. The object
 * keeps the last alignment set for images and the bold flag used by font sizes 3 and 4. So
 * setAlign should come before printImage, and setBold before setFont.
 */
package com.ralmenex.print.controller;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralmenex.MainApplication;
import com.ralmenex.print.entity.CustomTable;
import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.zhiyi.cxm.util.LogUtil;

public class SPRTPrintControl implements LocalPrinterController {

    private static final String TAG = SPRTPrintControl.class.getSimpleName();

    /**
     * Used as the length of each horizontal rule that printLine draws.
     */
    private static final int PRINTER_X_MAX = 576;

    /**
     * Cut mode passed to cutPaper together with PRINTER_CUT_FORWARD.
     */
    private static final int PRINTER_CUT_TYPE = 65;

    private static final int PRINTER_CUT_FORWARD = 50;

    /**
     * Last alignment chosen by setAlign. printImage reads it because the SDK image call takes its
     * own alignment argument instead of the printer command.
     */
    private int alignParam = 0;

    /**
     * Follows the chain from manager to default printer to instance, and returns null as soon as
     * the manager or the default printer is missing.
     */
    private PrinterInstance getPrinter() {
        if (MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage() == null) {
            return null;
        }
        if (MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage().getDefaultPrinter() == null) {
            return null;
        }
        return MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage().getDefaultPrinter().getPrinter();
    }


    /**
     * Returns true only when a manager and a printer exist and getStatus(false) returns exactly 0;
     * any other status blocks the calling operation.
     */
    private boolean check() {
        if (MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage() == null) {
            return false;
        }
        boolean flag = true;
        if (getPrinter() == null) {
            flag = false;
        }
        if (flag) {
            if (MainApplication.getInstance().getPrintInstanceManage().getLocalPrinterManage().getStatus(false) != 0) {
                flag = false;
            }
        }

        return flag;
    }


    @Override
    public void setAlign(int param) {

        if (!check()) {
            return;
        }

        PrinterInstance printer = getPrinter();

        // 初始化默认居左
        alignParam = ALIGN_LEFT;
        // Any value other than center or right, for example 7, falls back to left.
        if (ALIGN_CENTER == param) {
            alignParam = ALIGN_CENTER;
        } else if (ALIGN_RIGHT == param) {
            alignParam = ALIGN_RIGHT;
        }
        printer.setPrinter(PrinterConstants.Command.ALIGN, alignParam);
    }

    @Override
    public void setFont(int param) {
        if (!check()) {
            return;
        }
        switch (param) {
            case FONT_SIZE_DEFAULT:
                getPrinter().sendBytesData(new byte[]{});
                break;
            case FONT_SIZE_BIG:
                getPrinter().sendBytesData(new byte[]{});
                break;
            case FONT_SIZE_LARGE:
                getPrinter().sendBytesData(new byte[]{});
                break;
            // Cases 3 and 4 go beyond the interface's three size constants and call the SDK
            // setFont with the bold flag kept from the last setBold call.
            case 3:
                getPrinter().setFont(0, 2, 2, isBold ? 1 : 0, 0);
                break;
            case 4:
                getPrinter().setFont(0, 0, 2, isBold ? 1 : 0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void printText(String text) {
        if (!check()) {
            return;
        }

        getPrinter().printText(text);
    }

    @Override
    public void printLine(int lineNumber) {
        if (!check()) {
            return;
        }

        // Puts one line feed before the rules and one after them; for lineNumber 2 this gives a
        // feed, two rules, then a feed.
        gotoNextLine(1);
        PrinterInstance printer = getPrinter();
        for (int i = 0; i < lineNumber; i++) {
            printer.printhorizontalLine(PRINTER_X_MAX, 4, false, 8);
        }
        gotoNextLine(1);
    }

    @Override
    public void gotoNextLine(int lineNumber) {
        if (!check()) {
            return;
        }

        getPrinter().setPrinter(PrinterConstants.Command.PRINT_AND_WAKE_PAPER_BY_LINE, lineNumber);
    }

    @Override
    public void printImage(Bitmap bitmap) {
        if (!check()) {
            return;
        }

        PrinterInstance printer = getPrinter();
        if (printer == null) {
            return;
        }

        // Maps the stored alignment to the SDK's PAlign: center to CENTER, right to END, anything
        // else to NONE.
        if (ALIGN_CENTER == alignParam) {
            printer.printColorImg2Gray(MainApplication.getInstance(), bitmap, PrinterConstants.PAlign.CENTER, 0, false);
        } else if (ALIGN_RIGHT == alignParam) {
            printer.printColorImg2Gray(MainApplication.getInstance(), bitmap, PrinterConstants.PAlign.END, 0, false);
        } else {
            printer.printColorImg2Gray(MainApplication.getInstance(), bitmap, PrinterConstants.PAlign.NONE, 0, false);
        }
    }

    @Override
    public void printQRcode(int align, String text) {
        if (!check()) {
            return;
        }

        PrinterInstance printer = getPrinter();

        // Null or empty content is logged and skipped before any command is sent.
        if (TextUtils.isEmpty(text)) {
            LogUtil.w(TAG, "printQRCode fail,return, text: " + text);
            return;
        }
        int param = ALIGN_LEFT;
        if (ALIGN_CENTER == align) {
            param = ALIGN_CENTER;
        } else if (ALIGN_RIGHT == align) {
            param = ALIGN_RIGHT;
        }

        // This alignment goes straight to the printer and is not stored in alignParam, so a later
        // printImage still uses the value from setAlign.
        printer.setPrinter(PrinterConstants.Command.ALIGN, param);
        printer.setLeftMargin(0);
        printer.printBarCode(new Barcode(Barcode.QRCODE, 2, 3, 6, text));
    }

    @Override
    public void printBarCode(int align, String text) {
        if (!check()) {
            return;
        }

        PrinterInstance printer = getPrinter();

        if (TextUtils.isEmpty(text)) {
            LogUtil.w(TAG, "printQRCode fail,return, text: " + text);
            return;
        }
        int param = ALIGN_LEFT;
        if (ALIGN_CENTER == align) {
            param = ALIGN_CENTER;
        } else if (ALIGN_RIGHT == align) {
            param = ALIGN_RIGHT;
        }
        printer.setPrinter(PrinterConstants.Command.ALIGN, param);
        printer.setLeftMargin(0);
        // Uses the same alignment and margin steps as printQRcode, but encodes the text as
        // CODE128.
        printer.printBarCode(new Barcode(Barcode.CODE128, 2, 100, 2, text));
    }

    @Override
    public void init() {
        // Unlike the print methods, this skips check(), so initialisation runs whatever the status
        // value is.
        PrinterInstance printer = getPrinter();
        if (printer == null) {
            return;
        }

        printer.initPrinter();
    }

    @Override
    public void cutPager() {
        // Also skips check(), so cutting only needs a printer.
        PrinterInstance printer = getPrinter();
        if (printer == null) {
            return;
        }
        printer.cutPaper(PRINTER_CUT_TYPE, PRINTER_CUT_FORWARD);

    }

    @Override
    public void printLineOnly() {
        // Draws one rule with a line feed before and after it, through printLine.
        printLine(1);
    }

    /**
     * Changed only when check() passes in setBold; read by setFont cases 3 and 4.
     */
    private boolean isBold;

    @Override
    public void setBold(boolean isBold) {
        if (!check()) {
            return;
        }
        this.isBold = isBold;
        if (isBold) {
            getPrinter().sendBytesData(new byte[]{});
        } else {
            getPrinter().sendBytesData(new byte[]{});
        }
    }

    @Override
    public void printColumnsString(String[] colsText, int[] colsWidth, int[] colsAlign) {
        if (!check()) {
            return;
        }
        //colsText格式化转换
        StringBuilder sb = new StringBuilder();
        // Joins the column texts with ";" and then drops the trailing separator, so {"A","B"}
        // becomes "A;B". CustomTable splits the string again on that separator.
        for (String str : colsText) {
            sb.append(str).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        //重新规划列宽，打印机可打印宽度
        int rate = 48;
        int sum = sum(colsWidth);
        int[] newWidths = new int[colsWidth.length];
        //根据列宽总和和打印比例，转换比例
        int index = 0;
        for (int i : colsWidth) {
            newWidths[index++] = Math.round((i * 1.0f / sum) * rate);
        }
        CustomTable customTable = new CustomTable(sb.toString(), ";", newWidths, colsAlign);
        // trim removes the leading and trailing whitespace of the table text before it is printed.
        getPrinter().printText(customTable.getTableText().trim());
    }


    /**
     * Adds the elements from last to first, all inside the for header; an empty array gives 0.
     */
    private int sum(int[] colsWidth) {
        int sum = 0;
        for (int i = colsWidth.length; i > 0; sum = sum + colsWidth[i - 1], i--) {
        }
        return sum;
    }

    @Override
    public void printLineNoEnter() {
        if (!check()) {
            return;
        }
        // Prints the dashes as plain text without line feeds, unlike printLine, which draws
        // graphic rules between feeds.
        getPrinter().printText("------------------------------------------------");
    }
}
