package com.printer.sdk;

/**
 * Stand-in for the barcode of the Bluetooth receipt printer SDK. For a QR code (type 102) the
 * parameters are model, error correction level (0-3) and module size; for a 1D code (type 73 is
 * CODE128) they are module width, height in dots and where the readable text goes (0 none,
 * 1 above, 2 below, 3 both).
 */
public class Barcode {

    public static final byte QRCODE = 102;
    public static final byte CODE128 = 73;

    final byte type;
    final int param1;
    final int param2;
    final int param3;
    final String content;

    public Barcode(byte type, int param1, int param2, int param3, String content) {
        this.type = type;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.content = content;
    }
}
