package com.ralmenex.print.controller;

import android.graphics.Bitmap;

public interface LocalPrinterController {

    /**
     * 基础字体
     */
    int FONT_SIZE_DEFAULT = 0;
    /**
     * 大字体
     */
    int FONT_SIZE_BIG = 1;
    /**
     * 特大字体
     */
    int FONT_SIZE_LARGE = 2;

    /**
     * 居左
     **/
    int ALIGN_LEFT = 0;
    /**
     * 居中
     **/
    int ALIGN_CENTER = 1;

    /**
     * 居右
     **/
    int ALIGN_RIGHT = 2;

    /**
     * 初始化
     */
    void init();

    /**
     * 设置对齐方式
     *
     * @param param 对齐参数
     */
    void setAlign(int param);

    /**
     * 设置基础字体
     *
     * @param param 字体大小常量
     */
    void setFont(int param);

    void setBold(boolean isBold);

    /**
     * 打印横线
     *
     * @param lineNumber 行数
     */
    void printLine(int lineNumber);

    /**
     * 打印文本字符串
     * <p>
     * 折行
     *
     * @param text 需要输出的文本
     */
    void printText(String text);

    /**
     * 打印QR码
     * 文字/网址/支付二维码
     *
     * @param align 对齐方式
     * @param text  二维码内容
     */
    void printQRcode(int align, String text);


    /**
     * 打印条形码
     * 刷卡条码
     *
     * @param align 对齐方式
     * @param text  条码内容
     */
    void printBarCode(int align, String text);

    /**
     * 换行
     *
     * @param lineNumber 换行数
     */
    void gotoNextLine(int lineNumber);

    // 打印bitmap图片
    void printImage(Bitmap bitmap);


    //  切纸
    void cutPager();

    // 走纸到黑标
    @Deprecated
    void printLineOnly();

    void printColumnsString(String[] strings, int[] weight, int[] alignNums);

    void printLineNoEnter();
}
