/*
 * Paper status codes: -5 means paper not ready and 0 means paper OK.
 */
package com.ralmenex.print.controller;

public interface PrinterStatus {

    /**
     * 缺纸
     */
    int STATUS_PAPER_NOT_READY = -5;

    /**
     * 正常
     */
    int STATUS_PAPER_OK = 0;
}
