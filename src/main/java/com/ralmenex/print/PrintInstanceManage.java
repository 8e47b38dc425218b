/*
 * Holds the current printer manager and printer controller as one pair, and replaces both whenever
 * the printer setting changes. The constructor starts with type "0", which selects the SPRT pair.
 * updatePrinterStatus stores the new setting and chooses the CSN classes for type "1" and the SPRT
 * classes for any other value, null included. The getters return whatever pair the latest switch
 * created.
 */
package com.ralmenex.print;

import com.ralmenex.print.controller.LocalPrinterController;
import com.ralmenex.print.controller.SPRTPrintControl;
import com.ralmenex.print.entity.PrinterSetting;
import com.ralmenex.print.impl.CSNBTPrinterManage;
import com.ralmenex.print.impl.CSNPrinterController;
import com.ralmenex.print.manager.LocalPrinterManage;
import com.ralmenex.print.manager.SPRTBtDeviceManage;

public class PrintInstanceManage {

	private LocalPrinterManage localPrinterManage;

	private LocalPrinterController localPrinterController;

	private PrinterSetting currentPrinterSetting = new PrinterSetting();

	public LocalPrinterManage getLocalPrinterManage() {
		return localPrinterManage;
	}

	public LocalPrinterController getLocalPrinterController() {
		return localPrinterController;
	}

	public PrintInstanceManage() {
		currentPrinterSetting.setPrinterType("0");
		switchPrinter(currentPrinterSetting.getPrinterType());
	}

	public void updatePrinterStatus(PrinterSetting printerSetting) {
		currentPrinterSetting = printerSetting;
		switchPrinter(printerSetting.getPrinterType());
	}

	/**
	 * Each call creates new instances, so code that kept references from an earlier switch still
	 * holds the old pair.
	 */
	private void switchPrinter(String printerType) {
		if ("1".equals(printerType)) {
			localPrinterManage = new CSNBTPrinterManage();
			localPrinterController = new CSNPrinterController();
		} else {
			localPrinterManage = new SPRTBtDeviceManage();
			localPrinterController = new SPRTPrintControl();
		}
	}

}
