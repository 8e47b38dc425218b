/*
 * Printer status codes that make SunMiPrinterController.check() refuse to print.
 */
package com.ralmenex.print.sunmi;

public interface SunmiDeviceConfig {
    // 缺纸
    public static final int SUNMI_PRINTER_STATUS_OUT_PAPER = 4;
    // 开盖
    public static final int SUNMI_PRINTER_STATUS_OUT_CAP = 6;


}
