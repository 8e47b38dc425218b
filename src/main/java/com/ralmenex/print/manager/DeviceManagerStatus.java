package com.ralmenex.print.manager;

/**
 * Connection results sit near ±10000, so they cannot collide with the small device-state codes
 * (1–9, 505, 507) below.
 */
public interface DeviceManagerStatus {
    //连接状态
    int CONNECT_FAILED = -10000;
    int CONNECT_SUCCESS = 10000;
    int CONNECT_DISSUPPORTED = -10001;
    int NO_CONNECT = -10002;
    //device status
    //创切异常
    int WORK_CUTTER_ERROR = 7;
    //创切正常
    int WORK_CUTTER_NORMAL = 8;
    //工作状态正常
    int WORK_NORMAL = 1;
    //准备中
    int WORK_READYING = 2;
    //打印机异常，如过温、报错等
    int WORK_REPORT_ERROR = 3;
    //缺纸
    int WORK_MISS_PAGER = 4;
    //超温、过热
    int WORK_HIGH_TEMPERATURE = 5;
    //开盖
    int WORK_OPEN_LID = 6;
    //黑标
    int CHECK_NO_BLACK_LABEL = 9;
    //打印机缺失
    int CHECK_NO_PRINTER = 505;
    //打印机版本升级错误
    int VERSION_PRINTER_UPDATE_ERROR = 507;
}
