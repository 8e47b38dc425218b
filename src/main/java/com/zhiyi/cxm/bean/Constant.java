package com.zhiyi.cxm.bean;

import android.print.PrintAttributes;

public class Constant {

    public static class PrinterConfig {
        // 4 by 6 inches (sizes are in mils).
        public static final PrintAttributes.MediaSize SIZE_4X6 =
                new PrintAttributes.MediaSize("SIZE_4X6", "4x6", 4000, 6000);
    }
}
