/*
 * Pairs an SDK PrinterInstance with a display name. The no-argument constructor leaves the
 * instance null, so getPrinter can return null.
 */
package com.ralmenex.print.entity;

import com.printer.sdk.PrinterInstance;

public class LocalPrinter {


    private PrinterInstance printer;

    private String name;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public LocalPrinter(PrinterInstance instance) {
        super();
        printer = instance;

    }



    public LocalPrinter() {
        super();
    }

    public PrinterInstance getPrinter() {
        return printer;
    }
}
