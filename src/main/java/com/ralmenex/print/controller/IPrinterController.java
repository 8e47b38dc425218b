package com.ralmenex.print.controller;

import android.graphics.Bitmap;

import com.ralmenex.print.manager.IDeviceListener;
import com.ralmenex.print.manager.IDeviceManager;

public interface IPrinterController {

    /**
     * 居左
     **/
    int ALIGN_LEFT = 0;
    /**
     * 居右
     **/
    int ALIGN_RIGHT = 1;
    /**
     * 居中
     **/
    int ALIGN_CENTER = 2;

    boolean printQRcode(int align, String content);

    void printTextWithFont(String text, float textSize);

    void printTextWithFont(String text, float textSize, boolean bold);

    /**
     * 打印文本字符串
     * <p>
     * 如果一行的行数达不到每行最多的字符数，默认进行居左处理。如果超出部分进行换行。
     * 如果最后有某一行的字符数小于每行最多字符数，则进行居左输出
     *
     * @param str 需要输出的文本
     * @return 操作是否成功
     */
    boolean printText(String str);

    void printTable();

    /**
     * 设置字体
     *
     * @param fontID 厂商提供的int，参见每个厂商实现的指南
     * @return 操作是否成功
     */
    boolean setFont(int fontID, boolean isMorePlusWidth);

    boolean setFont(int fontID);

    /**
     * 对整个字串进行排版
     *
     * @param align 参见常量值触摸进行排版
     * @return 操作是否成功
     */
    boolean setAlignment(int align);

    /**
     * 打印图片
     * <p>
     * 请压缩到适当大小，一般同比例不大于426x426
     *
     * @param bmp 需要打印的图片
     * @return 操作是否成功
     */
    boolean printImage(Bitmap bmp);

    /**
     * 打印相同字符
     *
     * @param count 打印的数量
     * @return 操作是否成功
     */
    boolean printLine(int count);

    /**
     * 走纸后打印黑标
     *
     * @return 操作是否成功
     */
    boolean printLineOnly();

    /**
     * 走指定行数
     *
     * @param count 需要走的行数
     * @return 操作是否成功
     */
    boolean gotoNextLine(int count);

    /**
     * 切纸
     *
     * @return 操作是否成功
     */
    boolean cutPager();


    /**
     * 发送原始数据到打印机
     * <p>
     * 非特殊情况请用其他api
     *
     * @param data 原始数据
     * @return 操作是否成功
     */
    boolean sendRawData(byte[] data);

    void closeManager();

    void setDeviceListener(IDeviceListener l);

    IDeviceManager getDeviceManager();


    void printColumnsString(String[] strings, int[] weight, int[] alignNums);
}
