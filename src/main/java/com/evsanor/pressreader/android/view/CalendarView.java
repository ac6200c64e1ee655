/*
 * Draws a month grid for picking an issue date and reports the tapped day to a Listener. setData
 * stores the selected date, the days with issues and the month to show, and update() redraws the
 * date label, the month title and every cell from those fields. The arrow buttons call showMonth,
 * which moves the stored year and month and redraws. Callers call setData before update(), since
 * setData itself draws nothing.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The issue date of the order screen, and a month of days to pick another issue from: the days
 * that have an issue can be tapped (when picking is enabled), the selected one is marked, and the
 * arrows go to the month before or after. The month shown is its State, kept across a change of
 * layout.
 */
public class CalendarView extends LinearLayout {
    /**
     * onDateSelected receives the local midnight of the tapped day, because the day cells are
     * built from a calendar cleared to the start of the month.
     */
    public interface Listener {
        void onDateSelected(Date date);
    }

    /** The month shown. */
    public static final class State {
        final int year;
        final int month;

        State(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }

    private static final int DAYS_IN_WEEK = 7;

    private final TextView dateLabel;
    private final TextView monthLabel;
    private final GridLayout days;
    /**
     * Keys made by dayOf, so a lookup matches a day whatever its time of day.
     */
    private final Set<Long> issueDays = new HashSet<>();
    private Listener listener;
    private boolean fullDate;
    private boolean selectDateEnabled = true;
    private Date selected;
    /**
     * month is Calendar's zero-based month index, so 0 is January; year and month together name
     * the month drawn.
     */
    private int year;
    private int month;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        dateLabel = new TextView(context);
        dateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        dateLabel.setGravity(Gravity.CENTER);
        addView(dateLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setContentDescription(context.getString(R.string.order_calendar_previous));
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(-1);
            }
        });
        monthLabel = new TextView(context);
        monthLabel.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        next.setContentDescription(context.getString(R.string.order_calendar_next));
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(1);
            }
        });
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        days = new GridLayout(context);
        days.setColumnCount(DAYS_IN_WEEK);
        addView(days, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) days.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

        // Until setData gives a state or a date, the grid opens on the current month.
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the weekday with the date, for publications that come out every day. */
    public void setFullDate(boolean fullDate) {
        this.fullDate = fullDate;
        update();
    }

    /** Whether days can be tapped to pick another issue. */
    public void setSelectDateEnabled(boolean enabled) {
        selectDateEnabled = enabled;
        update();
    }

    /**
     * The selected issue date and the dates that have issues (null: none known). The month shown
     * is the state's, or the selected date's without one.
     */
    public void setData(Date date, List<IssueDate> dates, State state) {
        selected = date;
        issueDays.clear();
        if (dates != null) {
            for (IssueDate issueDate : dates) {
                if (issueDate.date != null) {
                    issueDays.add(dayOf(issueDate.date));
                }
            }
        }
        // A saved state wins over the selected date, so after a change of layout the user stays on
        // the month they had browsed to; with both null the month shown is left as it was.
        if (state != null) {
            year = state.year;
            month = state.month;
        } else if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
        }
    }

    public State getState() {
        return new State(year, month);
    }

    /** Draws the selected date and the month again. */
    public void update() {
        if (selected != null) {
            // The full pattern adds the weekday name; otherwise the locale's long date style is
            // used.
            DateFormat format = fullDate ? new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault())
                    : DateFormat.getDateInstance(DateFormat.LONG);
            dateLabel.setText(format.format(selected));
        } else {
            dateLabel.setText("");
        }

        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time of day, so each day's Date below is that day's midnight
        // and the month title formats the 1st.
        calendar.clear();
        calendar.set(year, month, 1);
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime()));

        days.removeAllViews();
        // A copy is used for the weekday names so that calendar stays on the 1st for the blank
        // count that follows.
        Calendar weekday = (Calendar) calendar.clone();
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            // Maps column i to a DAY_OF_WEEK value starting at the locale's first day; with Monday
            // first (2), i = 0 gives 2 and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            weekday.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() - 1 + i) % DAYS_IN_WEEK + 1);
            TextView name = cell(weekdayFormat.format(weekday.getTime()));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            days.addView(name);
        }
        // Empty cells before the 1st so it falls under its weekday: a month starting on Wednesday
        // (4) with Monday first (2) needs (4 - 2 + 7) % 7 = 2 blanks.
        int blanks = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        for (int i = 0; i < blanks; i++) {
            days.addView(cell(""));
        }
        // -1 matches no key, because dayOf keys are positive for any year from 1 on.
        long selectedDay = selected != null ? dayOf(selected) : -1;
        int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= count; day++) {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            final Date date = calendar.getTime();
            long key = dayOf(date);
            TextView cell = cell(String.valueOf(day));
            boolean hasIssue = issueDays.contains(key);
            // Days without an issue are disabled, so they cannot be tapped even when picking is
            // enabled.
            cell.setEnabled(hasIssue);
            // The selected day is marked even if it has no issue in the list.
            if (key == selectedDay) {
                cell.setBackgroundResource(R.drawable.calendar_selected_day);
                cell.setTextColor(Color.WHITE);
            } else {
                // issue days in black (they can be picked), the others light grey
                cell.setTextColor(hasIssue ? Color.BLACK : Color.LTGRAY);
            }
            // Click handlers go only on issue days and only while picking is enabled, so with
            // picking disabled the grid is display only.
            if (hasIssue && selectDateEnabled) {
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDateSelected(date);
                        }
                    }
                });
            }
            days.addView(cell);
        }
    }

    /**
     * Calendar.add carries into the year: month index 11 with offset 1 becomes month 0 of the next
     * year, and month 0 with offset -1 becomes month 11 of the year before.
     */
    private void showMonth(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, offset);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        update();
    }

    private TextView cell(String text) {
        TextView cell = new TextView(getContext());
        // Square cells 36 dp wide, truncated to whole pixels: at density 2 that is 72 px.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        cell.setWidth(size);
        cell.setHeight(size);
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        return cell;
    }

    /** The day of the date, as a number that is the same for any time of that day. */
    private static long dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The month index times 100 is at most 1100 and the day is at most 31, so the keys never
        // collide: month index 2 and day 5 add 205 to the year times 10000.
        return calendar.get(Calendar.YEAR) * 10000L + calendar.get(Calendar.MONTH) * 100L + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
