package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the handheld's built-in printer service itself: a Binder that keeps, in call
 * order, what it is asked to print, for a run to read. updatePrinterState answers state
 * (1, the normal state, unless a run sets another). Each call with a callback reports success.
 */
public class RecordingPrinterService extends IWoyouService.Stub {

    public volatile int state = 1;
    public volatile int initCount;
    /** Texts of printText and printTextWithFont. */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    public final List<Integer> alignments = new CopyOnWriteArrayList<>();
    /** Sizes of setFontSize and printTextWithFont. */
    public final List<Float> fontSizes = new CopyOnWriteArrayList<>();
    public final List<byte[]> rawData = new CopyOnWriteArrayList<>();
    /** QR code contents; their module sizes and error levels at the same index. */
    public final List<String> qrCodes = new CopyOnWriteArrayList<>();
    public final List<int[]> qrSettings = new CopyOnWriteArrayList<>();
    /** Each printColumnsString call: texts, widths, aligns. */
    public final List<String[]> columnTexts = new CopyOnWriteArrayList<>();
    public final List<int[]> columnWidths = new CopyOnWriteArrayList<>();
    public final List<int[]> columnAligns = new CopyOnWriteArrayList<>();
    public final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
    /** Line counts of lineWrap calls. */
    public final List<Integer> lineFeeds = new CopyOnWriteArrayList<>();
    /** Every call in order, e.g. "printText", "setAlignment". */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private void done(String call, ICallback callback) throws RemoteException {
        calls.add(call);
        if (callback != null) callback.onRunResult(true);
    }

    @Override
    public void printerInit(ICallback callback) throws RemoteException {
        initCount++;
        done("printerInit", callback);
    }

    @Override
    public int updatePrinterState() {
        return state;
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        alignments.add(alignment);
        done("setAlignment", callback);
    }

    @Override
    public void setFontSize(float fontSize, ICallback callback) throws RemoteException {
        fontSizes.add(fontSize);
        done("setFontSize", callback);
    }

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        texts.add(text);
        done("printText", callback);
    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException {
        texts.add(text);
        fontSizes.add(fontSize);
        done("printTextWithFont", callback);
    }

    @Override
    public void lineWrap(int lines, ICallback callback) throws RemoteException {
        lineFeeds.add(lines);
        done("lineWrap", callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        bitmaps.add(bitmap);
        done("printBitmap", callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        rawData.add(data.clone());
        done("sendRAWData", callback);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) throws RemoteException {
        qrCodes.add(data);
        qrSettings.add(new int[]{moduleSize, errorLevel});
        done("printQRCode", callback);
    }

    @Override
    public void printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, ICallback callback) throws RemoteException {
        columnTexts.add(colsTextArr.clone());
        columnWidths.add(colsWidthArr.clone());
        columnAligns.add(colsAlign.clone());
        done("printColumnsString", callback);
    }
}
