/*
 * Shows a scrolling month-by-month calendar in a seven-column grid and turns taps on day cells
 * into a single date or a start–end range, reported as yyyy-MM-dd strings through OnDateSelected.
 * setDate rebuilds the cell list with days(), which lays out a header, blank placeholders and day
 * cells for each month and records each date in dateBeanMap so saved choices and scroll targets
 * can be found by string. Taps reach onClick through the adapter. onClick keeps startDateBean and
 * endDateBean, marks the days between with setState, unmarks them with clearState, then redraws.
 * Until setDate runs, the grid has no cells.
 */
package com.customer.datepicker;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarList extends FrameLayout {
    RecyclerView recyclerView;
    CalendarAdapter adapter;
    /**
     * Null until a range is complete. When the start is tapped twice it holds a separate copy of
     * that day, not a list item.
     */
    private DateBean endDateBean;
    private DateBean startDateBean;
    private OnDateSelected onDateSelected;
    /**
     * Largest span in days a range may cover; 0 or less turns the check in onClick off.
     */
    private int maxSelectNum = 0;
    /**
     * Used for callback strings and for finding today's cell, so it must match the dateBeanMap key
     * pattern.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final int DATE_SELECT_SECTION_TYPE = 1;//日期时间区间选择
    public static final int DATE_SELECT_DAY_TYPE = 2;//选择某一天
    protected int dateSelectType = DATE_SELECT_SECTION_TYPE;//选择类型

    public CalendarList(Context context) {
        super(context);
        init(context);
    }

    public CalendarList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Changes only the mode; a start or end already held stays and meets the new mode's rules on
     * the next tap.
     */
    public void setDateSelectType(int dateSelectType) {
        this.dateSelectType = dateSelectType;
        adapter.setDateSelectType(dateSelectType);
    }

    /**
     * Month header items span all 7 columns and every other cell takes one, so each week fills one
     * row.
     */
    private void init(Context context) {
        View calendar = LayoutInflater.from(context).inflate(R.layout.item_calendar, this, false);
        addView(calendar);
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new CalendarAdapter(dateSelectType);
        GridLayoutManager manager = new GridLayoutManager(context, 7);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (DateBean.item_type_month == adapter.data.get(position).getItemType()) {
                    return 7;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Empty bounds make days() return an empty list.
        adapter.data.addAll(this.days("", ""));
        MyItemD d = new MyItemD();
        recyclerView.addItemDecoration(d);
        adapter.setOnRecyclerviewItemClick(new CalendarAdapter.OnRecyclerviewItemClick() {
            @Override
            public void onItemClick(View view, int position) {
                onClick(CalendarList.this.adapter.data.get(position));
            }
        });
    }

    /**
     * Applies one tap. Header rows and blanks (empty day text) are ignored. In day mode each tap
     * replaces the start and reports it as both ends. In range mode the first tap sets the start.
     * The second tap closes the range, moves the start if it is earlier, or is rejected if the
     * range is too long. A tap after a complete range starts a new one. Every handled tap ends in
     * a redraw.
     */
    private void onClick(DateBean dateBean) {
        if (DateBean.item_type_month == dateBean.getItemType()) {
            return;
        }
        if (TextUtils.isEmpty(dateBean.getDay())) {
            return;
        }
        // Day mode drops the previous pick first, so the next branch always takes this tap as the
        // start.
        if (dateSelectType == DATE_SELECT_DAY_TYPE) {
            if (startDateBean != null) {
                startDateBean.setItemState(DateBean.ITEM_STATE_NORMAL);
                startDateBean = null;
            }
        }
        if (startDateBean == null) {
            startDateBean = dateBean;
            dateBean.setItemState(DateBean.ITEM_STATE_BEGIN_DATE);
            if (dateSelectType == DATE_SELECT_DAY_TYPE) {
                if (onDateSelected != null) {
                    onDateSelected.selected(simpleDateFormat.format(startDateBean.getDate()), simpleDateFormat.format(startDateBean.getDate()));
                }
                adapter.notifyDataSetChanged();
                return;
            }

        } else if (endDateBean == null) {
            // Tapping the start again makes a one-day range; the end is a new bean copying the
            // start's date, day and month text.
            if (startDateBean == dateBean) {
                endDateBean = new DateBean();
                endDateBean.setDate(dateBean.getDate());
                endDateBean.setDay(dateBean.getDay());
                endDateBean.setMonthStr(dateBean.getMonthStr());
                endDateBean.setItemState(DateBean.ITEM_STATE_BEGIN_AND_END_DATE);

                setState();
                startDateBean.setItemState(DateBean.ITEM_STATE_BEGIN_AND_END_DATE);
                if (onDateSelected != null)
                    onDateSelected.selected(simpleDateFormat.format(startDateBean.getDate()),
                            simpleDateFormat.format(endDateBean.getDate()));
            } else if (dateBean.getDate().getTime() < startDateBean.getDate().getTime()) {
                // An earlier day replaces the start instead of forming a reversed range.
                startDateBean.setItemState(DateBean.ITEM_STATE_NORMAL);
                startDateBean = dateBean;
                startDateBean.setItemState(DateBean.ITEM_STATE_BEGIN_DATE);
            } else {
                // Span is the millisecond gap from start to tap. With maxSelectNum 7, a tap 7 days
                // later gives 7 × 86,400,000 ms, meets the limit and is rejected, while 6 days
                // passes; a rejection also drops the start.
                if (maxSelectNum > 0 &&
                        dateBean.getDate().getTime() - startDateBean.getDate().getTime() >= maxSelectNum * 1000L * 3600 * 24) {
                    Toast toast = Toast.makeText(getContext(), "选择范围不能超过" + maxSelectNum + "天", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    startDateBean.setItemState(DateBean.ITEM_STATE_NORMAL);
                    startDateBean = null;
                    adapter.notifyDataSetChanged();
                    return;
                }
                // The end is the tapped list item, so setState can find its position.
                endDateBean = dateBean;
                endDateBean.setItemState(DateBean.ITEM_STATE_END_DATE);
                setState();
                if (onDateSelected != null)
                    onDateSelected.selected(simpleDateFormat.format(startDateBean.getDate()),
                            simpleDateFormat.format(endDateBean.getDate()));

            }
        } else {
            // clearState must run while both ends are still set, since it finds the span by their
            // positions; then the tap becomes the new start.
            if (startDateBean != null && endDateBean != null) {
                clearState();
                endDateBean.setItemState(DateBean.ITEM_STATE_NORMAL);
                endDateBean = null;
                startDateBean.setItemState(DateBean.ITEM_STATE_NORMAL);
                startDateBean = dateBean;
                startDateBean.setItemState(DateBean.ITEM_STATE_BEGIN_DATE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks each real day strictly between start and end, found by their positions in
     * adapter.data; blanks in that span keep their state.
     */
    private void setState() {
        if (endDateBean == null || startDateBean == null) {
            return;
        }
        int index1 = adapter.data.indexOf(startDateBean) + 1;
        int index2 = adapter.data.indexOf(endDateBean);
        for (int i = index1; i < index2; i++) {
            DateBean dateBean = adapter.data.get(i);
            if (!TextUtils.isEmpty(dateBean.getDay())) {
                dateBean.setItemState(DateBean.ITEM_STATE_SELECTED);
            }
        }
    }

    /**
     * Undoes setState over the same span, resetting every cell between the ends, blanks included.
     */
    private void clearState() {
        if (endDateBean == null || startDateBean == null) {
            return;
        }
        int index1 = adapter.data.indexOf(startDateBean) + 1;
        int index2 = adapter.data.indexOf(endDateBean);
        for (int i = index1; i < index2; i++) {
            DateBean dateBean = adapter.data.get(i);
            dateBean.setItemState(DateBean.ITEM_STATE_NORMAL);
        }
    }

    /**
     * Resets every cell's state and redraws; startDateBean and endDateBean are not changed here.
     */
    public void clearAllSelectState() {
        if (adapter != null) {
            for (DateBean item : adapter.data) {
                item.setItemState(DateBean.ITEM_STATE_NORMAL);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keys are yyyy-MM-dd strings from the latest days() call. A month header is keyed by its
     * first day, and the day-1 cell put just after under the same key replaces it, so lookups
     * return day cells.
     */
    private Map<String, DateBean> dateBeanMap;

    /**
     * Builds cells for each month from start's month through end's month. Each month gets a
     * header, blanks so day 1 lands in its weekday column with Sunday first, the days, and blanks
     * completing the last week. A parse failure is swallowed and returns the cells built so far.
     */
    private List<DateBean> days(String start, String end) {
        List<DateBean> list = new ArrayList();
        dateBeanMap = new HashMap<>();
        //时间段,只包括年月
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
            return list;
        }
        try {
            Calendar start_calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat monthSdf = new SimpleDateFormat("yyyy年MM月");
            Date end_date = sdf.parse(end);

            start_calendar.setTime(sdf.parse(start));
            // Comparing month starts against end means end's month is included even when end falls
            // early in it: a start mid-month and an end early in the month two later give three
            // month blocks.
            start_calendar.set(Calendar.DAY_OF_MONTH, 1);
            //循环遍历月份
            Calendar dayCalendar = Calendar.getInstance();
            while (start_calendar.getTimeInMillis() <= end_date.getTime()) {
                //月
                DateBean monthBean = new DateBean();
                monthBean.setDate(start_calendar.getTime());
                monthBean.setMonthStr(monthSdf.format(monthBean.getDate()));
                monthBean.setItemType(DateBean.item_type_month);
                list.add(monthBean);
                dateBeanMap.put(sdf.format(monthBean.getDate()), monthBean);

                //循环遍历天数
                dayCalendar.setTime(start_calendar.getTime());

                //设置日为1号
                dayCalendar.set(Calendar.DAY_OF_MONTH, 1);
                //设置为下个月1号的前一天
                dayCalendar.add(Calendar.MONTH, 1);
                dayCalendar.add(Calendar.DAY_OF_MONTH, -1);
                //得到本月月底
                Date monthLastDay = dayCalendar.getTime();

                //设置日为1号
                dayCalendar.set(Calendar.DATE, 1);
                while (dayCalendar.getTimeInMillis() <= monthLastDay.getTime()) {
                    //日
                    if (dayCalendar.get(Calendar.DATE) == (1)) {
                        // Leading blanks equal the weekday's offset from Sunday: a month starting
                        // on Wednesday gets 3, putting day 1 in the fourth column.
                        int week = dayCalendar.get(Calendar.DAY_OF_WEEK);
                        switch (week) {
                            case Calendar.SUNDAY:
                                break;
                            case Calendar.MONDAY:
                                addDatePlaceholder(list, 1, monthBean.getMonthStr());
                                break;
                            case Calendar.TUESDAY:
                                addDatePlaceholder(list, 2, monthBean.getMonthStr());
                                break;
                            case Calendar.WEDNESDAY:
                                addDatePlaceholder(list, 3, monthBean.getMonthStr());
                                break;
                            case Calendar.THURSDAY:
                                addDatePlaceholder(list, 4, monthBean.getMonthStr());
                                break;
                            case Calendar.FRIDAY:
                                addDatePlaceholder(list, 5, monthBean.getMonthStr());
                                break;
                            case Calendar.SATURDAY:
                                addDatePlaceholder(list, 6, monthBean.getMonthStr());
                                break;
                        }

                    }
                    DateBean dateBean = new DateBean();
                    dateBean.setDate(dayCalendar.getTime());
                    // A non-empty day string is what onClick and setState use to tell a real day
                    // from a blank.
                    dateBean.setDay("" + dayCalendar.get(Calendar.DAY_OF_MONTH));
                    dateBean.setMonthStr(monthBean.getMonthStr());
                    list.add(dateBean);
                    dateBeanMap.put(sdf.format(dateBean.getDate()), dateBean);

                    if (dayCalendar.getTimeInMillis() == monthLastDay.getTime()) {
                        // Trailing blanks fill the row to Saturday: a month ending on Thursday
                        // gets 2.
                        int week = dayCalendar.get(Calendar.DAY_OF_WEEK);
                        switch (week) {
                            case Calendar.SUNDAY:
                                addDatePlaceholder(list, 6, monthBean.getMonthStr());
                                break;
                            case Calendar.MONDAY:
                                addDatePlaceholder(list, 5, monthBean.getMonthStr());
                                break;
                            case Calendar.TUESDAY:
                                addDatePlaceholder(list, 4, monthBean.getMonthStr());
                                break;
                            case Calendar.WEDNESDAY:
                                addDatePlaceholder(list, 3, monthBean.getMonthStr());
                                break;
                            case Calendar.THURSDAY:
                                addDatePlaceholder(list, 2, monthBean.getMonthStr());
                                break;
                            case Calendar.FRIDAY:
                                addDatePlaceholder(list, 1, monthBean.getMonthStr());
                                break;
                            case Calendar.SATURDAY:
                                break;
                        }
                        break;
                    }
                    dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                start_calendar.add(Calendar.MONTH, 1);
            }
        } catch (Exception e) {
        }
        return list;
    }

    //填充占位
    private void addDatePlaceholder(List<DateBean> list, int count, String monthStr) {
        for (int i = 0; i < count; i++) {
            DateBean dateBean = new DateBean();
            dateBean.setMonthStr(monthStr);
            list.add(dateBean);
        }
    }

    public void setOnDateSelected(OnDateSelected onDateSelected) {
        this.onDateSelected = onDateSelected;
    }

    /**
     * @param startTime         起始时间yyyy-MM-dd
     * @param endTime           结束时间yyyy-MM-dd 包括结束时间当月
     * @param enableStartTime   可选择的起始时间yyyy-MM-dd，不在这时间范围内的，时间无效
     * @param enableEndTime     可选择的结束时间yyyy-MM-dd，不在这时间范围内的，时间无效
     * @param selectedStartTime 已选择起始时间yyyy-MM-dd
     * @param selectedEndTime   已选择结束时间yyyy-MM-dd
     * @param maxSelectedNum    最大可选择天数，0表示不限制
     */
    public void setDate(String startTime, String endTime, String enableStartTime, String enableEndTime, String selectedStartTime, String selectedEndTime, int maxSelectedNum) {
        // The old list is dropped first, so every later lookup refers to the newly built cells.
        this.maxSelectNum = maxSelectedNum;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        adapter.data.clear();
        // The old beans are gone with the old list, so a choice made on them is dropped too.
        startDateBean = null;
        endDateBean = null;
        List<DateBean> list = this.days(startTime, endTime);
        adapter.data.addAll(list);
        try {
            // Both enabled bounds go to the adapter as millisecond times; if either fails to
            // parse, the adapter is not updated.
            adapter.setEnableSelectedDate(format.parse(enableStartTime).getTime(), format.parse(enableEndTime).getTime());
        } catch (ParseException e) {
        }
        //日期不对则不初始化
        if (!dateBeanMap.containsKey(enableStartTime) && !dateBeanMap.containsKey(selectedStartTime)) {
            // Neither the enabled start nor the saved start is in the new grid, so it stops with
            // no scroll and no explicit redraw.
            return;
        }
        if (!TextUtils.isEmpty(selectedStartTime) && dateBeanMap.containsKey(selectedStartTime)) {//有选中日期
            int index = list.indexOf(dateBeanMap.get(selectedStartTime));
            // Stepping back 7 cells leaves about a week of cells above the saved start.
            if (index > 7) {
                index = index - 7;
            }
            recyclerView.scrollToPosition(index);
            // Replaying the clicks restores the saved range (or the start alone, when the end is not
            // in the list) through the normal selection rules, including the day limit.
            onClick(dateBeanMap.get(selectedStartTime));
            if (dateBeanMap.containsKey(selectedEndTime)) {
                onClick(dateBeanMap.get(selectedEndTime));
            }
        } else {
            int index = 0;
            // If the shown range equals the enabled range, it scrolls near today's cell, otherwise
            // near the last enabled day; both step back 14 cells, about two rows.
            if (startTime.equals(enableStartTime) && endTime.equals(enableEndTime)) {
                String todayStr = simpleDateFormat.format(new Date());
                //滚动到今天附近
                index = list.indexOf(dateBeanMap.get(todayStr));
                if (index > 14) {
                    index = index - 14;
                }
            } else {
                //滚动到可选结束日期附近
                index = list.indexOf(dateBeanMap.get(enableEndTime));
                if (index > 14) {
                    index = index - 14;
                }
            }
            recyclerView.scrollToPosition(index);
            // No onClick runs on this branch, so the redraw is done here.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * selected gets yyyy-MM-dd start and end, equal in day mode; this class never calls onDismiss.
     */
    public interface OnDateSelected {
        void selected(String start, String end);

        void onDismiss();
    }
}
