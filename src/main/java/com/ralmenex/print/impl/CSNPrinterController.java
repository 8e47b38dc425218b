/*
 * Turns the app's generic print calls into commands for the CSN Bluetooth printer by delegating to
 * the CSNBTPrinterManage singleton and its CSNPOS handle. Most calls first pass check(), which
 * needs a handle and a cached connected status of 0; it runs no live query. When check() fails,
 * the call does nothing and gives no error. The bold flag set by setBold is kept here and only
 * takes effect in the size types 3 and 4 of setFont.
 */
package com.ralmenex.print.impl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.csnprintersdk.csnio.CSNPOS;
import com.ralmenex.print.controller.LocalPrinterController;
import com.ralmenex.print.entity.CustomTable;
import com.zhiyi.cxm.util.IOUtils;
import com.zhiyi.cxm.util.LogUtil;

/**
 * CSN 打印机打印控制
 *
 */
public class CSNPrinterController implements LocalPrinterController {
  private static final   String  TAG                    = "CSNPrinterController";

  private boolean isBold=false;

  private static final int PRINTER_CUT_FORWARD = 50;
  private static final int PRINTER_CUT_TYPE = 0x41;

  private CSNBTPrinterManage getPrinterManage(){
    return CSNBTPrinterManage.getInstance();
  }

  private boolean check(){
      boolean b = getPrinter() != null;
      if (b) {
        int status = getPrinterManage().getStatus(false);
        LogUtil.d(TAG,"check status: "+status);
        b = status == 0;
      }
      return b;
  }

  private CSNPOS getPrinter(){
    CSNBTPrinterManage printerManage = getPrinterManage();
    return printerManage.getPrintHandle();
  }

  @Override
  public void init() {

  }

  @Override
  public void setAlign(int align) {
    if (!check()) {
      //提示机器未连接
      return;
    }
    // 1 居中，2 靠右，其它靠左
    int alignType = ALIGN_LEFT;
    if (ALIGN_CENTER == align) {
      alignType = ALIGN_CENTER;
    } else if (ALIGN_RIGHT == align) {
      alignType = ALIGN_RIGHT;
    }
    getPrinter().POS_S_Align(alignType);
  }

  @Override
  public void printQRcode(int align, String text) {
    if (!check()) {
      //提示机器未连接
      return;
    }
    if (TextUtils.isEmpty(text)) {
      LogUtil.w(TAG, "printQRCode fail,return, text: "+text);
      return;
    }

    // 设置居中还是左右
    int alignType = ALIGN_LEFT;
    if (ALIGN_CENTER == align) {
      alignType = ALIGN_CENTER;
    } else if (ALIGN_RIGHT == align) {
      alignType = ALIGN_RIGHT;
    }
    setAlign(alignType);
    getPrinter().POS_S_SetQRcode(text,6, 0,1 );
  }

  @Override
  public void setFont(int type) {
    if (!check()) {
      return;
    }
    switch (type) {
      case FONT_SIZE_DEFAULT:
        getPrinterManage().sendBytesData(new byte[]{});

        break;
      case FONT_SIZE_BIG:

        getPrinterManage().sendBytesData(new byte[]{});
        break;
      case FONT_SIZE_LARGE:

        getPrinterManage().sendBytesData(new byte[]{});
        break;
      case 3:
        // Double width and double height using the stored bold flag, giving k3 = 0x22. setBold
        // must be called first for bold to apply.
        getPrinterManage().setFont( 0, 2, 2, isBold?1:0, 0);
        break;
      case 4:
        // Height only (k3 = 0x02), so text is tall but keeps normal width.
        getPrinterManage().setFont( 0, 0, 2, isBold?1:0, 0);
        break;
        default:
          break;
    }
  }

  @Override
  public void setBold(boolean isBold) {
    // The flag is stored even when no printer is connected, since this method does not call
    // check().
    this.isBold = isBold;
    if (isBold) {
      //加粗
      getPrinterManage().sendBytesData(new byte[]{});
    } else {
      //正常
      getPrinterManage().sendBytesData(new byte[]{});
    }
  }

  @Override
  public void printText(String text) {
    if (!check()) {
      //提示机器未连接
      return;
    }
    // 处理Tab
    if(text.indexOf("\t") != -1){
      getPrinterManage().printText(text.replace("\t", "    "));
    }else{
      getPrinterManage().printText(text);
    }
  }

  @Override
  public void printLine(int lineNumber) {
    if (!check()) {
      //提示机器未连接
      return;
    }
    // Sends one newline per iteration, so zero or a negative count prints nothing.
    for (int i = 0; i < lineNumber; i++) {
      getPrinterManage().printText("\n");
    }
  }

  @Override
  public void printLineOnly() {
    printLine(1);
  }

  @Override
  public void printLineNoEnter() {
    if (!check()) {
      //提示机器未连接
      return;
    }
    // The 48 dashes match the 48-character line width that printColumnsString uses for columns.
    getPrinterManage().printText("------------------------------------------------");
  }

  @Override
  public void gotoNextLine(int dot) {
    if (!check()) {
      //提示机器未连接
      return;
    }
    // Only the low 8 bits of dot are sent, so values above 255 wrap.
    getPrinterManage().sendBytesData(new byte[]{27, 100, (byte) dot});
  }

  @Override
  public void printImage(Bitmap bitmap) {
    if (!check()) {
      return;
    }
    // Bitmaps whose pixel data exceeds 1 MiB are first compressed toward that size, then printed
    // at their own width.
    if (bitmap.getByteCount() > (1024 * 1024)) {
      bitmap = IOUtils.compressImage(bitmap, (1024 * 1024));
    }
    getPrinter().POS_PrintPicture(bitmap, bitmap.getWidth(),1,0);
  }

  @Override
  public void cutPager() {
    // Runs without check(), so the bytes are written even when the cached status says
    // disconnected.
    getPrinterManage().cutPaper();
  }

  private int sum(int[] x) {
    int s = 0;
    for (int i : x) {
      s += i;
    }
    return s;
  }

  @Override
  public void printColumnsString(String[] colsStr, int[] colsWidth, int[] colsAlign) {
    if (!check()) {
      return;
    }
    // Joins the cells with ';' so CustomTable can split them again; a cell that contains ';' would
    // therefore split into extra cells.
    StringBuilder text = new StringBuilder();
    for (String content : colsStr) {
      text.append(content).append(";");
    }
    if (text.length() > 0) {
      text.deleteCharAt(text.length() - 1);
    }
    float total = sum(colsWidth) * 1.0f;
    int[] columns = new int[colsWidth.length];
    int index = 0;
    for (int w : colsWidth) {
      // Scales each relative width to a share of 48 characters; for example, {1, 2, 1} gives a
      // total of 4 and columns of 12, 24 and 12. Because each value is rounded separately, the
      // columns do not always add up to exactly 48.
      columns[index] = Math.round(w / total * 48);
      index = index + 1;
    }
    CustomTable table = new CustomTable(text.toString(),";",columns,colsAlign);
    getPrinterManage().printText(table.getTableText());
  }

  @Override
  public void printBarCode(int align, String content) {
    // setAlign runs check(), but the barcode command below is sent whether or not that check
    // passes.
    setAlign(align);
    getPrinter().POS_S_SetBarcode(content, 0,73,2,100,0,0x02);
  }

}
