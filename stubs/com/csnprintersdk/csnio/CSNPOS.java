package com.csnprintersdk.csnio;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the ESC/POS command layer of the second Bluetooth printer SDK: each call writes its
 * command bytes to the connection set with Set. Codes are sent as GBK.
 */
public class CSNPOS {

    private static final Charset CHARSET = Charset.forName("GBK");

    private CSNBTPrinting io;

    public void Set(CSNBTPrinting io) {
        this.io = io;
    }

    public CSNBTPrinting GetIO() {
        return io;
    }

    /** True while the connection is open; buffer, length, timeout and tries are not used here. */
    public boolean POS_RTQueryStatus(byte[] buffer, int length, int timeout, int tries) {
        return io != null && io.isOpened();
    }

    /** ESC a n: 0 left, 1 center, 2 right. */
    public void POS_S_Align(int align) {
        write(new byte[]{0x1B, 0x61, (byte) align});
    }

    /**
     * GS ( k: QR code (model 2) with the module size and error correction level (0-3); the symbol
     * version is picked by the printer, so version is not sent.
     */
    public void POS_S_SetQRcode(String text, int moduleSize, int version, int errorLevel) {
        byte[] data = text.getBytes(CHARSET);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 50, 0}, 0, 9);
        bytes.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, (byte) moduleSize}, 0, 8);
        bytes.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, (byte) (48 + errorLevel)}, 0, 8);
        int len = data.length + 3;
        bytes.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), 0x31, 0x50, 0x30}, 0, 8);
        bytes.write(data, 0, data.length);
        bytes.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}, 0, 8);
        write(bytes.toByteArray());
    }

    /**
     * ESC $ start position, GS w module width, GS h height, GS f text font, GS H text position,
     * GS k type n data (CODE128, type 73, gets the code set {B when the data names none).
     */
    public void POS_S_SetBarcode(String text, int startX, int type, int moduleWidth, int height, int hriFont, int hriPosition) {
        byte[] data = text.getBytes(CHARSET);
        if (type == 73 && (data.length == 0 || data[0] != '{')) {
            byte[] withSet = new byte[data.length + 2];
            withSet[0] = '{';
            withSet[1] = 'B';
            System.arraycopy(data, 0, withSet, 2, data.length);
            data = withSet;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{0x1B, 0x24, (byte) (startX & 0xFF), (byte) ((startX >> 8) & 0xFF),
                0x1D, 0x77, (byte) moduleWidth, 0x1D, 0x68, (byte) height,
                0x1D, 0x66, (byte) hriFont, 0x1D, 0x48, (byte) hriPosition,
                0x1D, 0x6B, (byte) type, (byte) data.length}, 0, 20);
        bytes.write(data, 0, data.length);
        write(bytes.toByteArray());
    }

    /**
     * GS v 0: the picture scaled to width dots as a raster bit image; a pixel is black when its
     * gray value is below 128 (transparent counts as white). Only this threshold and no
     * compression are done here.
     */
    public void POS_PrintPicture(Bitmap bitmap, int width, int binaryAlgorithm, int compressMethod) {
        if (bitmap.getWidth() != width) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int rowBytes = (w + 7) / 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) (rowBytes & 0xFF), (byte) ((rowBytes >> 8) & 0xFF),
                (byte) (h & 0xFF), (byte) ((h >> 8) & 0xFF)}, 0, 8);
        for (int y = 0; y < h; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x >= w) break;
                    int p = pixels[y * w + x];
                    int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                    if (Color.alpha(p) >= 128 && gray < 128) v |= 0x80 >> bit;
                }
                bytes.write(v);
            }
        }
        write(bytes.toByteArray());
    }

    private void write(byte[] data) {
        io.Write(data, 0, data.length);
    }
}
