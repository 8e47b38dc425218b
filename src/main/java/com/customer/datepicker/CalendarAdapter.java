/*
 * Turns a flat list of DateBean cells into RecyclerView rows, with a month header or a day cell
 * for each item, and colours each day by its selection state. getItemViewType reads the type from
 * the bean, onCreateViewHolder picks the layout for it, and onBindViewHolder fills in the text,
 * the colours and the click listener. The public data list is read on every call, so changes to it
 * show only after the adapter is notified. A click sends only the adapter position through
 * OnRecyclerviewItemClick. The adapter reads each bean's state but never changes it.
 */
package com.customer.datepicker;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<DateBean> data = new ArrayList<>();
    /**
     * Compared with CalendarList.DATE_SELECT_DAY_TYPE on every bind, so a change shows only on
     * rows bound afterwards.
     */
    private int dateSelectType;
    // Until setEnableSelectedDate is called every day can be chosen.
    private long enableStartTime = Long.MIN_VALUE;
    /**
     * Both bounds are inclusive and are compared with Date.getTime in isEnable.
     */
    private long enableEndTime = Long.MAX_VALUE;
    private OnRecyclerviewItemClick onRecyclerviewItemClick;

    public CalendarAdapter(int dateSelectType) {
        this.dateSelectType = dateSelectType;
    }

    public void setDateSelectType(int dateSelectType) {
        this.dateSelectType = dateSelectType;
    }

    /**
     * Days before start or after end (milliseconds) show as disabled and do not click.
     */
    public void setEnableSelectedDate(long start, long end) {
        // Rows that are already bound keep their old look until they are bound again.
        this.enableStartTime = start;
        this.enableEndTime = end;
    }

    public void setOnRecyclerviewItemClick(OnRecyclerviewItemClick onRecyclerviewItemClick) {
        this.onRecyclerviewItemClick = onRecyclerviewItemClick;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getItemType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only item_type_month gets the month layout; every other type value becomes a day cell.
        if (viewType == DateBean.item_type_month) {
            return new MonthViewHolder(inflater.inflate(R.layout.item_month, parent, false));
        }
        return new DayViewHolder(inflater.inflate(R.layout.item_day, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DateBean dateBean = data.get(position);
        // A header gets its text and nothing else, so it has no click handling.
        if (holder instanceof MonthViewHolder) {
            ((MonthViewHolder) holder).tvMonth.setText(dateBean.getMonthStr());
            return;
        }
        final DayViewHolder dayHolder = (DayViewHolder) holder;
        dayHolder.tvDay.setText(dateBean.getDay());
        // The empty-text test comes first, so isEnable and its getDate call are never reached for
        // placeholders, which therefore need no Date.
        if (TextUtils.isEmpty(dateBean.getDay()) || !isEnable(dateBean)) {
            // Placeholders and days outside the enabled range
            dayHolder.tvDay.setBackgroundColor(getColor(dayHolder, R.color.calendar_normal_bg));
            dayHolder.tvDay.setTextColor(getColor(dayHolder, R.color.calendar_disable_text));
            // Holders are recycled, so a view that was last bound as an enabled day would
            // otherwise keep that day's listener.
            dayHolder.itemView.setOnClickListener(null);
            dayHolder.itemView.setClickable(false);
            return;
        }
        int state = dateBean.getItemState();
        // In single-day mode a begin state is drawn with the combined begin-and-end colours, so
        // the one chosen day looks complete.
        if (dateSelectType == CalendarList.DATE_SELECT_DAY_TYPE && state == DateBean.ITEM_STATE_BEGIN_DATE) {
            // A single-day choice is complete on its own.
            state = DateBean.ITEM_STATE_BEGIN_AND_END_DATE;
        }
        int bg;
        int text;
        switch (state) {
            case DateBean.ITEM_STATE_BEGIN_DATE:
                bg = R.color.calendar_begin_bg;
                text = R.color.calendar_light_text;
                break;
            case DateBean.ITEM_STATE_END_DATE:
                bg = R.color.calendar_end_bg;
                text = R.color.calendar_light_text;
                break;
            case DateBean.ITEM_STATE_SELECTED:
                bg = R.color.calendar_selected_bg;
                text = R.color.calendar_dark_text;
                break;
            case DateBean.ITEM_STATE_BEGIN_AND_END_DATE:
                bg = R.color.calendar_begin_end_bg;
                text = R.color.calendar_light_text;
                break;
            // Normal and any unknown state value both fall back to the plain colours.
            default:
                bg = R.color.calendar_normal_bg;
                text = R.color.calendar_dark_text;
                break;
        }
        dayHolder.tvDay.setBackgroundColor(getColor(dayHolder, bg));
        dayHolder.tvDay.setTextColor(getColor(dayHolder, text));
        // The position is read when the click happens, not when the row was bound, so moved rows
        // report their current index; a row that was already removed reports
        // RecyclerView.NO_POSITION.
        dayHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after binding still
                // receives clicks.
                if (onRecyclerviewItemClick != null) {
                    onRecyclerviewItemClick.onItemClick(v, dayHolder.getBindingAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private boolean isEnable(DateBean dateBean) {
        // For example, with start 1000 and end 5000 a time of 5000 is enabled and 5001 is not; the
        // default bounds accept every long.
        long time = dateBean.getDate().getTime();
        return time >= enableStartTime && time <= enableEndTime;
    }

    private int getColor(RecyclerView.ViewHolder holder, int colorRes) {
        // Resolves the colour resource through the item view's own context.
        return ContextCompat.getColor(holder.itemView.getContext(), colorRes);
    }

    static class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView tvMonth;

        MonthViewHolder(View itemView) {
            super(itemView);
            // item_month must contain tv_month, or tvMonth is null and binding fails.
            tvMonth = itemView.findViewById(R.id.tv_month);
        }
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView tvDay;

        DayViewHolder(View itemView) {
            super(itemView);
            // item_day must contain tv_day, for the same reason.
            tvDay = itemView.findViewById(R.id.tv_day);
        }
    }

    public interface OnRecyclerviewItemClick {
        void onItemClick(View view, int position);
    }
}
