/*
 * Maps the generic printer-controller calls onto the SDK PrinterInstance held by a single
 * SpDeviceManager. One lazily created shared instance owns that manager, and each print call
 * fetches the printer through getMyPrinter, so connectDevice must have created it first. Tables
 * are built in two phases: printColumnsString buffers rows, and printTable joins them into an SDK
 * Table, prints it and empties the buffer.
 */
package com.ralmenex.print.sp;

import android.graphics.Bitmap;

import com.ralmenex.print.controller.IPrinterController;
import com.ralmenex.print.manager.IDeviceListener;
import com.ralmenex.print.manager.IDeviceManager;
import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpPrinterController implements IPrinterController{
	private SpDeviceManager spDeviceManager = new SpDeviceManager();
	static SpPrinterController spPrinterController;	
	/**
	 * Created on first call and reused afterwards, so every caller shares one device manager and
	 * one table buffer.
	 */
	public  static  SpPrinterController getInstance(){
		if(spPrinterController == null){
			spPrinterController = new SpPrinterController();
		}
		return spPrinterController;
	}
	
	private SpPrinterController(){
		
	}
	
	@Override
	public void setDeviceListener(IDeviceListener deviceListener) {
		spDeviceManager.setDeviceListener(deviceListener);
	}

	@Override
	public boolean setAlignment(int align) {
		// SDK values are left 0, center 1 and right 2. Any other align sends nothing, and the
		// method still returns true.
		if(align == ALIGN_LEFT){
			spDeviceManager.getMyPrinter().setPrinter(PrinterConstants.Command.ALIGN, 0);
		}
		if(align == ALIGN_RIGHT){
			spDeviceManager.getMyPrinter().setPrinter(PrinterConstants.Command.ALIGN, 2);
		}
		if(align == ALIGN_CENTER){
			spDeviceManager.getMyPrinter().setPrinter(PrinterConstants.Command.ALIGN, 1);
		}
		return true;
	}

	@Override
	public boolean setFont(int size) {
		setFont(size, false);
		return true;
	}

	@Override
	public boolean setFont(int size, boolean bold) {
		// Only sizes 30, 40 and 50 are mapped, to scale 0, 1 and 2 for both width and height. Any
		// other size leaves the font unchanged; for example, printTextWithFont("x", 40.9f) casts
		// to 40 and gets scale 1.
		if(size == 30){
				spDeviceManager.getMyPrinter().setFont(
						0, 
						0, 
						0, 
						bold?1:0,
								0);
		}
		if(size == 40){
			spDeviceManager.getMyPrinter().setFont(
					0, 
					1, 
					1, 
					bold?1:0,
							0);
		}
		if(size == 50){
			spDeviceManager.getMyPrinter().setFont(
					0, 
					2, 
					2, 
					bold?1:0,
							0);
		}
		return true;
	}

	@Override
	public boolean printText(String content) {
		spDeviceManager.getMyPrinter().printText(content);
		return true;
	}

	@Override
	public void printTextWithFont(String content, float size) {
		setFont((int) size, false);
		printText(content);	
	}

	@Override
	public void printTextWithFont(String content, float size, boolean bold) {
		setFont((int) size, bold);
		printText(content);
	}

	@Override
	public boolean printImage(Bitmap bitmap) {
		return false;
	}

	@Override
	public boolean printQRcode(int align, String content) {
		setAlignment(align);
		// The QR code settings are fixed, and only the alignment comes from the caller.
		spDeviceManager.getMyPrinter().printBarCode(new Barcode(Barcode.QRCODE, 2, 3, 6, content));
		return true;
	}

	@Override
	public boolean printLine(int num) {
		// Each line is an empty text print, so a num of zero or less prints nothing.
		for(int i=0;i<num;i++){
			printText("");
		}
		return true;
	}

	@Override
	public boolean printLineOnly() {
		setFont(30);
		printText("");
		return true;
	}

	@Override
	public boolean sendRawData(byte[] bytes) {
		return false;
	}

	@Override
	public boolean gotoNextLine(int amount) {
		for(int i=0;i<amount;i++){
			printText("");
		}		
		return true;
	}

	@Override
	public boolean cutPager() {
		spDeviceManager.getMyPrinter().cutPaper(65, 50);
		return true;
	}

	@Override
	public IDeviceManager getDeviceManager() {
		return spDeviceManager;
	}
	
	private int[] colsWidthArr;
	private int[] colsAlign;
	private List<String[]> tableTextList = new ArrayList<String[]>();
	@Override
	public void printColumnsString(String[] colsTextArr, int[] colsWidthArr,
			int[] colsAlignArr) {
		// Each call appends one row, but the widths and alignments from the latest call replace
		// earlier ones. The caller's alignment array is zeroed in place.
		tableTextList.add(colsTextArr);
		this.colsWidthArr = colsWidthArr;
		this.colsAlign = colsAlignArr;
		for(int i=0;i<colsAlign.length;i++){
			colsAlign[i] = 0;
		}
	}

	@Override
	public void printTable() {
		// The first row creates the Table with the column widths, and each later row is added to
		// it. With an empty buffer, a null table is passed to the SDK.
		Iterator<String[]> it = tableTextList.iterator();
		Table table = null;
		while(it.hasNext()){
			String text = "";
			text += appendText(it.next());
			if(table == null){
				table = new Table(text ,";",colsWidthArr );
			}else{
				table.addRow(text);
			}
		}
		spDeviceManager.getMyPrinter().printTable(table);
		tableTextList.clear();
	}

	@Override
	public void closeManager() {
		
	}
	
	/**
	 * Joins cells with ";" and no trailing separator; for example, {"Tea","2","5.00"} becomes
	 * "Tea;2;5.00", which matches the separator given to Table.
	 */
	private String appendText(String[] colsTextArr){
		String text = "";
		for(int i=0;i<colsTextArr.length;i++){			
			text += colsTextArr[i];
			if(i!=colsTextArr.length-1){
				text += ";";
			}
		}
		return text;
	}
}
