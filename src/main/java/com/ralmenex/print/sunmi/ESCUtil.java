package com.ralmenex.print.sunmi;

/**
 * ESC/POS commands sent as raw data.
 */
public class ESCUtil {

    private static final byte ESC = 0x1B;

    // ESC E n: bold on when the lowest bit of n is set
    public static byte[] boldOn() {
        return new byte[]{ESC, 0x45, 0x01};
    }

    public static byte[] boldOff() {
        return new byte[]{ESC, 0x45, 0x00};
    }

    // ESC - n: underline, n = 1 one dot wide, n = 0 off
    public static byte[] underlineWithOneDotWidthOn() {
        return new byte[]{ESC, 0x2D, 0x01};
    }

    public static byte[] underlineOff() {
        return new byte[]{ESC, 0x2D, 0x00};
    }
}
