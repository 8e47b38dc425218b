/*
 * Shows a CalendarList full screen over the past year up to today and reports the result to JS
 * through MainApplication.sendEvent. Event names end with the envName intent extra. A chosen range
 * is sent as a JSON array of two millisecond timestamps held as strings, and the activity then
 * finishes. Both the calendar's dismiss callback and the back key send the cancel event.
 */
package com.ralmenex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.customer.datepicker.CalendarList;
import com.customer.datepicker.DateUtils;
import com.ralmenex.MainApplication;
import com.zhiyi.cxm.util.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Full-screen range picker. The chosen range goes to JS as "datepicker" + envName, back as
 * "cancelDatepicker" + envName, like EnvNativeModule.showDatePicker.
 */
public class DatePickerActivity extends Activity {

    private String envName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, envName is null and the event names end in "null".
        envName = getIntent().getStringExtra("envName");

        CalendarList calendarList = new CalendarList(this);
        setContentView(calendarList);

        // The year up to today, all of it selectable, nothing selected yet.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        String endDate = format.format(calendar.getTime());
        // Calendar.add clamps the day, so a year back from 29 February gives 28 February.
        calendar.add(Calendar.YEAR, -1);
        String startDate = format.format(calendar.getTime());
        calendarList.setDate(startDate, endDate, startDate, endDate, "", "", 0);

        calendarList.setOnDateSelected(new CalendarList.OnDateSelected() {
            @Override
            public void selected(String start, String end) {
                // The array holds strings, so JS receives quoted numbers rather than JSON numbers.
                String[] ret = new String[2];
                // Parsed in the default time zone, so each value is local midnight of that day; a
                // string that does not parse gives "0".
                ret[0] = "" + DateUtils.getTimeByStr(start, "yyyy-MM-dd");
                ret[1] = "" + DateUtils.getTimeByStr(end, "yyyy-MM-dd");
                MainApplication.getInstance().sendEvent("datepicker" + envName, JsonUtil.toJson(ret));
                finish();
            }

            @Override
            public void onDismiss() {
                MainApplication.getInstance().sendEvent("cancelDatepicker" + envName, JsonUtil.toJson(""));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sent before super.onBackPressed, which finishes the activity.
        MainApplication.getInstance().sendEvent("cancelDatepicker" + envName, JsonUtil.toJson(""));
        super.onBackPressed();
    }
}
