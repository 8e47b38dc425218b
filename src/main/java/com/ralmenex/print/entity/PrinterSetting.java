package com.ralmenex.print.entity;

/**
 * The chosen local printer; printerType "1" is a CSN printer, "0" an SPRT one.
 */
public class PrinterSetting {

    private String id;
    private String name;
    private String printerType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrinterType() {
        return printerType;
    }

    public void setPrinterType(String printerType) {
        this.printerType = printerType;
    }
}
