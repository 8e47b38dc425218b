package com.ralmenex.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the system print service, which Robolectric does not shadow: print() keeps the
 * adapter and attributes so a test can drive onLayout/onWrite as the print dialog would.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    public PrintDocumentAdapter adapter;
    public PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        this.adapter = documentAdapter;
        this.attributes = attributes;
        return null;
    }
}
