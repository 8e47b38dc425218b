package com.customer.datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A dialog holding a CalendarList. A completed choice goes to the callback's selected and
 * closes the dialog; closing it without a choice calls the callback's onDismiss.
 */
public class DatePickerDialog extends Dialog {
    private CalendarList.OnDateSelected callback;
    private CalendarList calendarList;
    private boolean dateSelected = false;

    private DatePickerDialog(Activity activity, CalendarList.OnDateSelected callback) {
        super(activity);
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        calendarList = new CalendarList(activity);
        setContentView(calendarList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dateSelected) {
                    DatePickerDialog.this.callback.onDismiss();
                }
            }
        });
    }

    public static DatePickerDialog getInstance(Activity activity, CalendarList.OnDateSelected callback) {
        return new DatePickerDialog(activity, callback);
    }

    /**
     * @param pickerType   CalendarList.DATE_SELECT_SECTION_TYPE or DATE_SELECT_DAY_TYPE
     * @param pickerMode   not used
     * @param minDate      first day yyyy-MM-dd, empty for the selected date
     * @param maxDate      last day yyyy-MM-dd, empty for the selected date
     * @param selectedDate the day shown selected
     */
    public void show(int pickerType, int pickerMode, String minDate, String maxDate, Date selectedDate) {
        String selected = new SimpleDateFormat("yyyy-MM-dd").format(selectedDate);
        if (TextUtils.isEmpty(minDate)) {
            minDate = selected;
        }
        if (TextUtils.isEmpty(maxDate)) {
            maxDate = selected;
        }
        calendarList.setDateSelectType(pickerType);
        calendarList.setDate(minDate, maxDate, minDate, maxDate, selected, selected, 0);
        // Set after setDate, so restoring the selection sends nothing.
        calendarList.setOnDateSelected(new CalendarList.OnDateSelected() {
            @Override
            public void selected(String start, String end) {
                dateSelected = true;
                callback.selected(start, end);
                dismiss();
            }

            @Override
            public void onDismiss() {
            }
        });
        show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
