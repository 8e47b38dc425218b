/*
 * Robolectric tests that drive the date picker through real clicks on RecyclerView cells. Some go
 * through EnvNativeModule's dialog and full-screen variants and check the JS events sent. The
 * others use a bare CalendarList over July–August 2024 and check the cell layout, the range rules,
 * the day limit and single-day mode. calendar builds the list and records each selection as
 * "start/end" in sent; indexOf finds a day cell by formatting its date with ymd, and click scrolls
 * to that cell and idles the main looper around the click.
 */
package com.customer.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.ralmenex.MainActivity;
import com.ralmenex.activity.DatePickerActivity;
import com.ralmenex.host.JsContext;
import com.ralmenex.reactpackage.module.EnvNativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {
    /**
     * Used both to find cells and to compute the expected millisecond values, so both sides use
     * the JVM default time zone.
     */
    private final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
    private MainActivity activity;
    /**
     * Filled by the OnDateSelected callback set in calendar; JUnit makes a new instance per test,
     * so it starts empty each time.
     */
    private final List<String> sent = new ArrayList<>();
    private CalendarList list;

    @Before
    public void setUp() {
        // A fresh MainActivity for each test hosts the calendar views and the JS context.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showDatePickerSendsTheChosenRangeAndTheCancel() throws Exception {
        JsContext js = new JsContext(RuntimeEnvironment.getApplication(), activity);
        EnvNativeModule env = js.module("cxmEnv");
        // Start and end are given in the yyyy年MM月dd日 form, while maxDate is epoch milliseconds as
        // a string, here 2024-03-15 in local time.
        JavaOnlyMap params = JavaOnlyMap.of("eventName", "Sale", "startDate", "2024年03月01日",
                "endDate", "2024年04月30日", "maxDate", "" + ymd.parse("2024-03-15").getTime());

        env.showDatePicker(CalendarList.DATE_SELECT_SECTION_TYPE, 0, params);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.recyclerView);
        click(rv, "2024-03-05");
        // One click gives no event yet: a range needs a second day.
        assertTrue(js.events("datepickerSale").isEmpty());
        click(rv, "2024-04-02");
        // The payload is a JSON array of two strings, the start and end as milliseconds.
        assertEquals(Collections.singletonList("[\"" + ymd.parse("2024-03-05").getTime() + "\",\""
                + ymd.parse("2024-04-02").getTime() + "\"]"), js.events("datepickerSale"));
        // Completing a range closes the dialog without sending the cancel event.
        assertFalse(dialog.isShowing());
        assertTrue(js.events("cancelDatepickerSale").isEmpty());

        env.showDatePicker(CalendarList.DATE_SELECT_SECTION_TYPE, 0, params);
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel delivers its cancel message through the main looper, so idling lets it run
        // before the event is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel payload is a JSON empty string, and the earlier range is still the only
        // datepickerSale event.
        assertEquals(Collections.singletonList("\"\""), js.events("cancelDatepickerSale"));
        assertEquals(1, js.events("datepickerSale").size());
    }

    @Test
    public void datePickerScreenSendsTheChosenRangeAndTheBack() throws Exception {
        JsContext js = new JsContext(RuntimeEnvironment.getApplication(), activity);
        EnvNativeModule env = js.module("cxmEnv");
        Calendar day = Calendar.getInstance();
        // Both days are relative to today: start nine days back, end seven days after that, which
        // is two days before today.
        day.add(Calendar.DAY_OF_MONTH, -9);
        String start = ymd.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 7);
        String end = ymd.format(day.getTime());

        // datePicker starts DatePickerActivity rather than a dialog; screen() builds it from the
        // recorded intent.
        env.datePicker("Report");
        DatePickerActivity screen = screen();
        click(screen.findViewById(R.id.recyclerView), start);
        click(screen.findViewById(R.id.recyclerView), end);
        assertEquals(Collections.singletonList("[\"" + ymd.parse(start).getTime() + "\",\""
                + ymd.parse(end).getTime() + "\"]"), js.events("datepickerReport"));
        // A complete range finishes the screen.
        assertTrue(screen.isFinishing());

        env.datePicker("Report");
        // Going back without a choice sends the cancel event with a JSON empty string.
        screen().onBackPressed();
        assertEquals(Collections.singletonList("\"\""), js.events("cancelDatepickerReport"));
    }

    private DatePickerActivity screen() {
        // getNextStartedActivity removes the intent it returns, so each datePicker call is paired
        // with exactly one screen() call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DatePickerActivity.class, started).setup().get();
    }

    @Test
    public void monthGridPadsEachMonthToWholeWeeks() {
        // July 2024 starts on a Monday and ends on a Wednesday; August 2024 starts on a Thursday and ends on a Saturday.
        calendar(CalendarList.DATE_SELECT_SECTION_TYPE, 0);
        StringBuilder cells = new StringBuilder();
        for (DateBean bean : list.adapter.data) {
            // Each cell becomes one letter: M for a month header, _ for a blank padding cell with
            // an empty day, d for a day.
            cells.append(bean.getItemType() == DateBean.item_type_month ? "M" : bean.getDay().isEmpty() ? "_" : "d");
        }
        // July: header, one blank for Sunday, 31 days, then three blanks for Thursday to Saturday.
        // August: header, four blanks for Sunday to Wednesday, 31 days, and no trailing blanks
        // because it ends on a Saturday.
        assertEquals("M_" + days(31) + "___M____" + days(31), cells.toString());
        assertEquals("2024年07月", list.adapter.data.get(0).getMonthStr());
        // Index 2 is July 1: the header is at 0 and the single blank at 1.
        assertEquals("1", list.adapter.data.get(2).getDay());
        assertEquals("31", list.adapter.data.get(list.adapter.data.size() - 1).getDay());
    }

    @Test
    public void rangeEarlierStartAndOneDayRange() {
        calendar(CalendarList.DATE_SELECT_SECTION_TYPE, 0);
        click(list.recyclerView, "2024-07-31");
        // An earlier day clicked after a start moves the start back instead of closing the range:
        // the 31st returns to normal and the 30th becomes the begin date.
        click(list.recyclerView, "2024-07-30");
        assertEquals(DateBean.ITEM_STATE_NORMAL, bean("2024-07-31").getItemState());
        assertEquals(DateBean.ITEM_STATE_BEGIN_DATE, bean("2024-07-30").getItemState());
        assertTrue(sent.isEmpty());
        click(list.recyclerView, "2024-08-01");
        // A range may cross months; the day between the ends becomes SELECTED.
        assertEquals(Collections.singletonList("2024-07-30/2024-08-01"), sent);
        assertEquals(DateBean.ITEM_STATE_SELECTED, bean("2024-07-31").getItemState());
        assertEquals(DateBean.ITEM_STATE_END_DATE, bean("2024-08-01").getItemState());
        // The blank cells inside this range (three after July 31, four before August 1) must never
        // be marked.
        for (DateBean b : list.adapter.data) {
            if (b.getDay().isEmpty()) {
                assertEquals(DateBean.ITEM_STATE_NORMAL, b.getItemState());
            }
        }

        // A click after a complete range clears it and begins a new one, so the old ends return to
        // normal.
        click(list.recyclerView, "2024-08-10");
        assertEquals(DateBean.ITEM_STATE_NORMAL, bean("2024-07-31").getItemState());
        assertEquals(DateBean.ITEM_STATE_NORMAL, bean("2024-07-30").getItemState());
        // Clicking the same day again closes a one-day range, sent with equal ends and marked
        // BEGIN_AND_END_DATE.
        click(list.recyclerView, "2024-08-10");
        assertEquals(Arrays.asList("2024-07-30/2024-08-01", "2024-08-10/2024-08-10"), sent);
        assertEquals(DateBean.ITEM_STATE_BEGIN_AND_END_DATE, bean("2024-08-10").getItemState());
    }

    @Test
    public void setDateAgainDropsAHalfChosenRangeAndRestoresAStartWithoutEnd() {
        calendar(CalendarList.DATE_SELECT_SECTION_TYPE, 0);
        click(list.recyclerView, "2024-07-10");
        // setDate with a preset begin of 2024-07-20 and an empty end drops the half-chosen start
        // on the 10th without sending anything.
        list.setDate("2024-07-01", "2024-08-31", "2024-07-01", "2024-08-31", "2024-07-20", "", 0);
        assertTrue(sent.isEmpty());
        assertEquals(DateBean.ITEM_STATE_BEGIN_DATE, bean("2024-07-20").getItemState());
        // The restored start is completed by the next click; 07-05, outside the range, stays
        // normal.
        click(list.recyclerView, "2024-07-25");
        assertEquals(Collections.singletonList("2024-07-20/2024-07-25"), sent);
        assertEquals(DateBean.ITEM_STATE_NORMAL, bean("2024-07-05").getItemState());
    }

    @Test
    public void rangeOfTheMaximumDaysIsRefused() {
        // A limit of 3 days.
        calendar(CalendarList.DATE_SELECT_SECTION_TYPE, 3);
        click(list.recyclerView, "2024-07-01");
        // July 1 to 4 counts four days including both ends, which is over 3, so it is refused with
        // a toast and the start is cleared.
        click(list.recyclerView, "2024-07-04");
        assertTrue(sent.isEmpty());
        assertEquals("选择范围不能超过3天", ShadowToast.getTextOfLatestToast());
        assertEquals(DateBean.ITEM_STATE_NORMAL, bean("2024-07-01").getItemState());
        click(list.recyclerView, "2024-07-02");
        // July 2 to 4 counts three days including both ends, which the limit allows.
        click(list.recyclerView, "2024-07-04");
        assertEquals(Collections.singletonList("2024-07-02/2024-07-04"), sent);
    }

    @Test
    public void singleDayTypeSendsEachClickedDay() {
        // Day type sends each click at once as a one-day range and leaves no cell marked.
        calendar(CalendarList.DATE_SELECT_DAY_TYPE, 0);
        click(list.recyclerView, "2024-07-03");
        click(list.recyclerView, "2024-07-09");
        assertEquals(Arrays.asList("2024-07-03/2024-07-03", "2024-07-09/2024-07-09"), sent);
        assertEquals(DateBean.ITEM_STATE_NORMAL, bean("2024-07-03").getItemState());
    }

    @Test
    public void dateUtilsAnswerADateThatDoesNotParse() {
        // A string that does not match the pattern gives 0 from getTimeByStr and an empty string
        // from formatDate instead of an exception.
        assertEquals(0, DateUtils.getTimeByStr("2024年07月01日", "yyyy-MM-dd"));
        assertEquals("", DateUtils.formatDate("2024-07-01", "yyyy年MM月dd日", "yyyy-MM-dd"));
    }

    private void calendar(int type, int maxDays) {
        list = new CalendarList(activity);
        activity.setContentView(list);
        list.setDateSelectType(type);
        // Going by how the tests use them, the last three arguments are the preset begin, the
        // preset end and the day limit; here the first four all cover July 1 to August 31 2024.
        list.setDate("2024-07-01", "2024-08-31", "2024-07-01", "2024-08-31", "", "", maxDays);
        list.setOnDateSelected(new CalendarList.OnDateSelected() {
            @Override
            public void selected(String start, String end) {
                sent.add(start + "/" + end);
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    private static String days(int n) {
        // A new char array is all '\0'; replacing those gives n 'd' characters.
        return new String(new char[n]).replace('\0', 'd');
    }

    private DateBean bean(String day) {
        return ((CalendarAdapter) list.recyclerView.getAdapter()).data.get(indexOf(list.recyclerView, day));
    }

    private int indexOf(RecyclerView rv, String day) {
        List<DateBean> data = ((CalendarAdapter) rv.getAdapter()).data;
        for (int i = 0; i < data.size(); i++) {
            // Blank cells are skipped before their date is formatted, so only real day cells can
            // match.
            if (!data.get(i).getDay().isEmpty() && ymd.format(data.get(i).getDate()).equals(day)) {
                return i;
            }
        }
        // A day outside the shown months fails the test at once instead of clicking some other
        // cell.
        throw new AssertionError(day);
    }

    private void click(RecyclerView rv, String day) {
        int i = indexOf(rv, day);
        // Scrolling and idling lets the RecyclerView lay out the target, so
        // findViewHolderForAdapterPosition finds a holder.
        rv.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        // The second idle runs whatever work the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
