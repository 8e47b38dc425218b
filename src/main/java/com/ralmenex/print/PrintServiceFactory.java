/*
 * Picks a printer controller from an integer type. Type 0 gives a new SunMi controller only when
 * Build.MODEL equals one of the two model constants. Type 1 gives the shared SpPrinterController
 * instance. Every other case returns null, which callers must handle.
 */
package com.ralmenex.print;

import android.os.Build;

import com.ralmenex.print.controller.IPrinterController;
import com.ralmenex.print.sp.SpPrinterController;
import com.ralmenex.print.sunmi.SunMiPrinterController;

public class PrintServiceFactory {
    //V2机型 ↓
    public static final String MODEL_SUNMI_V2 = ""; //V2
    public static final String MODEL_SUNMI_V2_PRO = ""; //V2s

    public static IPrinterController createPrinterController(int type) {
        if (type == 0) {  //type==0是MODEL_SUNMI_V2(V2)
            if (MODEL_SUNMI_V2.equals(Build.MODEL) || MODEL_SUNMI_V2_PRO.equals(Build.MODEL)) {
                return new SunMiPrinterController();
            }
        } else if (type == 1) {
            return SpPrinterController.getInstance();
        }
        return null;
    }
}
