package com.printer.sdk;

/**
 * Stand-in for the constants of the Bluetooth receipt printer SDK: image alignment, the Handler
 * messages about the connection and the setPrinter commands the callers use.
 */
public class PrinterConstants {

    /** Where an image sits across the paper. */
    public enum PAlign {
        NONE, CENTER, END
    }

    /** Message.what values sent to the Handler given to getPrinterInstance. */
    public static class Connect {
        public static final int SUCCESS = 101;
        public static final int FAILED = 102;
        public static final int CLOSED = 103;
        public static final int NODEVICE = 104;
    }

    /** Commands of setPrinter(command, value). */
    public static class Command {
        /** Feeds value lines. */
        public static final int PRINT_AND_WAKE_PAPER_BY_LINE = 1;
        /** Aligns what follows: 0 left, 1 center, 2 right. */
        public static final int ALIGN = 13;
    }
}
