package com.ralmenex.print.service;

public interface IPrintService {
	/**
	 * Check whether connection status is ok ,this can be detect before call the
	 * function of SDK controller printer
	 */
	boolean checkPrinterOK();
}
