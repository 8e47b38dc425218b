package com.customer.datepicker;

import java.util.Date;

/**
 * One cell of the calendar grid: a month header, a day, or a placeholder (a day cell with an
 * empty day text).
 */
public class DateBean {
    public static final int item_type_month = 1;//月份标题

    public static final int ITEM_STATE_NORMAL = 0;
    public static final int ITEM_STATE_BEGIN_DATE = 1;
    public static final int ITEM_STATE_END_DATE = 2;
    public static final int ITEM_STATE_SELECTED = 3;
    public static final int ITEM_STATE_BEGIN_AND_END_DATE = 4;

    private Date date;
    private String day = "";
    private String monthStr;
    // Any type other than item_type_month is a day cell.
    private int itemType;
    private int itemState = ITEM_STATE_NORMAL;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getMonthStr() {
        return monthStr;
    }

    public void setMonthStr(String monthStr) {
        this.monthStr = monthStr;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getItemState() {
        return itemState;
    }

    public void setItemState(int itemState) {
        this.itemState = itemState;
    }
}
