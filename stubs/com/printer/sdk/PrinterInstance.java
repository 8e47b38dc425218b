package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Stand-in for the printer of the Bluetooth receipt printer SDK. It talks plain ESC/POS over an
 * RFCOMM (serial port profile) socket to the device and reports the connection to the Handler
 * with the PrinterConstants.Connect messages. Text is sent as GBK.
 */
public class PrinterInstance {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset CHARSET = Charset.forName("GBK");
    /** Printable width of 80 mm paper in dots. */
    private static final int PAPER_WIDTH = 576;

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    public synchronized boolean openConnection() {
        if (device == null) {
            handler.sendEmptyMessage(PrinterConstants.Connect.NODEVICE);
            return false;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
        } catch (IOException e) {
            closeSocket();
            handler.sendEmptyMessage(PrinterConstants.Connect.FAILED);
            return false;
        }
        handler.sendEmptyMessage(PrinterConstants.Connect.SUCCESS);
        return true;
    }

    public synchronized void closeConnection() {
        if (socket == null) {
            return;
        }
        closeSocket();
        handler.sendEmptyMessage(PrinterConstants.Connect.CLOSED);
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already gone
        }
        socket = null;
        out = null;
    }

    /** 0 while the socket is connected, -1 otherwise. */
    public synchronized int getCurrentStatus() {
        return socket != null && socket.isConnected() ? 0 : -1;
    }

    public void initPrinter() {
        sendBytesData(new byte[]{0x1B, 0x40});
    }

    public void setPrinter(int command, int value) {
        switch (command) {
            case PrinterConstants.Command.ALIGN:
                sendBytesData(new byte[]{0x1B, 0x61, (byte) value});
                break;
            case PrinterConstants.Command.PRINT_AND_WAKE_PAPER_BY_LINE:
                sendBytesData(new byte[]{0x1B, 0x64, (byte) value});
                break;
            default:
                break;
        }
    }

    /**
     * @param font      0 font A, 1 font B
     * @param width     width multiple minus one (0-7)
     * @param height    height multiple minus one (0-7)
     * @param bold      1 bold
     * @param underline 1 underlined
     */
    public void setFont(int font, int width, int height, int bold, int underline) {
        int mode = (font & 1) | (bold == 1 ? 0x08 : 0) | (underline == 1 ? 0x80 : 0);
        int size = ((width & 7) << 4) | (height & 7);
        sendBytesData(new byte[]{0x1B, 0x21, (byte) mode, 0x1D, 0x21, (byte) size});
    }

    public void printText(String text) {
        sendBytesData(text.getBytes(CHARSET));
    }

    /** A solid (or, with dashed, a dashed) line across width dots, thickness dots high. */
    public void printhorizontalLine(int width, int thickness, boolean dashed, int dashLength) {
        boolean[][] black = new boolean[thickness][width];
        for (int y = 0; y < thickness; y++) {
            for (int x = 0; x < width; x++) {
                black[y][x] = !dashed || (x / dashLength) % 2 == 0;
            }
        }
        sendBytesData(raster(black));
    }

    public synchronized void sendBytesData(byte[] data) {
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            closeSocket();
            handler.sendEmptyMessage(PrinterConstants.Connect.CLOSED);
        }
    }

    /**
     * Prints the bitmap as a raster bit image: a pixel is black when its gray value is below 128
     * (transparent counts as white); reverse swaps black and white. leftOffset (dots) applies to
     * PAlign.NONE.
     */
    public void printColorImg2Gray(Context context, Bitmap bitmap, PrinterConstants.PAlign align, int leftOffset, boolean reverse) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int left = leftOffset;
        if (align == PrinterConstants.PAlign.CENTER) {
            left = (PAPER_WIDTH - w) / 2;
        } else if (align == PrinterConstants.PAlign.END) {
            left = PAPER_WIDTH - w;
        }
        left = Math.max(left, 0);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[][] black = new boolean[h][left + w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                boolean dark = Color.alpha(p) >= 128 && gray < 128;
                black[y][left + x] = dark != reverse;
            }
        }
        sendBytesData(raster(black));
    }

    /** GS v 0: raster bit image, 8 dots a byte, most significant bit left. */
    private static byte[] raster(boolean[][] black) {
        int h = black.length;
        int w = h == 0 ? 0 : black[0].length;
        int rowBytes = (w + 7) / 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0x1D);
        bytes.write(0x76);
        bytes.write(0x30);
        bytes.write(0);
        bytes.write(rowBytes & 0xFF);
        bytes.write((rowBytes >> 8) & 0xFF);
        bytes.write(h & 0xFF);
        bytes.write((h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < w && black[y][x]) v |= 0x80 >> bit;
                }
                bytes.write(v);
            }
        }
        return bytes.toByteArray();
    }

    public void setLeftMargin(int dots) {
        sendBytesData(new byte[]{0x1D, 0x4C, (byte) (dots & 0xFF), (byte) ((dots >> 8) & 0xFF)});
    }

    public void printBarCode(Barcode barcode) {
        byte[] data = barcode.content.getBytes(CHARSET);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (barcode.type == Barcode.QRCODE) {
            // GS ( k: model, module size, error correction, store the data, print it
            bytes.write(new byte[]{0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, (byte) (48 + barcode.param1), 0}, 0, 9);
            bytes.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, (byte) barcode.param3}, 0, 8);
            bytes.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, (byte) (48 + barcode.param2)}, 0, 8);
            int len = data.length + 3;
            bytes.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), 0x31, 0x50, 0x30}, 0, 8);
            bytes.write(data, 0, data.length);
            bytes.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}, 0, 8);
        } else {
            // GS w module width, GS h height, GS H text position, GS k m n data
            bytes.write(new byte[]{0x1D, 0x77, (byte) barcode.param1, 0x1D, 0x68, (byte) barcode.param2,
                    0x1D, 0x48, (byte) barcode.param3}, 0, 9);
            if (barcode.type == Barcode.CODE128 && (data.length == 0 || data[0] != '{')) {
                // CODE128 data starts with its code set: {B
                byte[] withSet = new byte[data.length + 2];
                withSet[0] = '{';
                withSet[1] = 'B';
                System.arraycopy(data, 0, withSet, 2, data.length);
                data = withSet;
            }
            bytes.write(new byte[]{0x1D, 0x6B, barcode.type, (byte) data.length}, 0, 4);
            bytes.write(data, 0, data.length);
        }
        sendBytesData(bytes.toByteArray());
    }

    /** GS V m n: cut (65 feeds n dots first, then cuts partially). */
    public void cutPaper(int mode, int feed) {
        sendBytesData(new byte[]{0x1D, 0x56, (byte) mode, (byte) feed});
    }

    public void printTable(Table table) {
        printText(table.getTableText(CHARSET));
    }
}
