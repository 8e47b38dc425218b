package com.customer.datepicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

    /**
     * @return the time in milliseconds, 0 when the date does not parse
     */
    public static long getTimeByStr(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * @return the date in toPattern, "" when it does not parse with fromPattern
     */
    public static String formatDate(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
        } catch (ParseException e) {
            return "";
        }
    }
}
