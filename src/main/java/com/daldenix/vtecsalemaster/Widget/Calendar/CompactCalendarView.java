/*
 * State is month, the first day shown; selected, the highlighted day; and events, colours keyed by
 * dayKey. onDraw lays out ROWS rows, weekday names first and then weeks that start on the locale's
 * first weekday, shifted by offset(). tap maps a touch back to a day with the same grid
 * arithmetic, so the two must change together. Only tap and scrollMonth call the listener.
 */
package com.daldenix.vtecsalemaster.Widget.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One month as a grid of days under a row of day names. A day with events shows one dot per
 * colour. A tap on a day selects it and reports it; a horizontal swipe moves to the next or the
 * previous month and reports its first day.
 */
public class CompactCalendarView extends View {
    /**
     * One header row plus six week rows: an offset of 6 and 31 days reach grid index 36, which is
     * week row 5, drawn in row 6.
     */
    private static final int ROWS = 7;

    /** First day of the month shown, at 00:00. */
    private final Calendar month = Calendar.getInstance();
    /**
     * Compared by dayKey, so its time of day never matters; after a scroll it may lie outside the
     * shown month, and then no day is highlighted.
     */
    private final Calendar selected = Calendar.getInstance();
    /** Event colours per day, keyed by dayKey. */
    private final Map<Integer, List<Integer>> events = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Locale locale = Locale.getDefault();
    private boolean threeLetters;
    private CompactCalendarViewListener listener;
    private float downX, downY;

    public CompactCalendarView(Context context) {
        this(context, null);
    }

    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calendar.getInstance holds the current time, so the view opens on this month with today
        // selected.
        toMonthOf(selected.getTime());
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        // Only month gets the locale's first weekday, and offset and onDraw both read it from
        // there.
        month.setFirstDayOfWeek(Calendar.getInstance(locale).getFirstDayOfWeek());
        invalidate();
    }

    public void setUseThreeLetterAbbreviation(boolean useThreeLetters) {
        threeLetters = useThreeLetters;
        invalidate();
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    public void addEvents(List<Event> list) {
        Calendar day = Calendar.getInstance();
        for (Event event : list) {
            day.setTimeInMillis(event.timeInMillis);
            List<Integer> colors = events.get(dayKey(day));
            if (colors == null) {
                colors = new ArrayList<>();
                events.put(dayKey(day), colors);
            }
            // A repeated colour on one day makes one dot; events are grouped by calendar day in
            // the default time zone.
            if (!colors.contains(event.color)) colors.add(event.color);
        }
        invalidate();
    }

    /** Shows the month of the date with that day selected; the listener is not called. */
    public void setCurrentDate(Date date) {
        selected.setTime(date);
        toMonthOf(date);
        invalidate();
    }

    private void toMonthOf(Date date) {
        month.setTime(date);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
    }

    private static int dayKey(Calendar c) {
        // Day of year is at most 366, so multiplying the year by 1000 keeps keys unique: day 32 of
        // year Y gives Y*1000+32.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    /** Grid cells before day 1 in the first week row. */
    private int offset() {
        // Example: with Monday (2) as first weekday, a month starting on Wednesday (4) gives
        // (4-2+7)%7 = 2 empty cells, and one starting on Sunday (1) gives 6.
        return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / 7f, cellH = getHeight() / (float) ROWS;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cellH * 0.35f);
        paint.setColor(Color.DKGRAY);

        String[] names = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed 1 to 7 from Sunday, with index 0 unused; with Monday (2)
            // first, i=0 picks 2 and i=6 picks (1+6)%7+1 = 1, Sunday.
            String name = names[(month.getFirstDayOfWeek() - 1 + i) % 7 + 1];
            canvas.drawText(threeLetters ? name : name.substring(0, 1), (i + 0.5f) * cellW, cellH * 0.6f, paint);
        }

        Calendar day = (Calendar) month.clone();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        float radius = Math.min(cellW, cellH) / 14;
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            int index = offset() + d - 1;
            // Row 0 holds the names, so grid index i sits in row i/7+1, column i%7.
            float x = (index % 7 + 0.5f) * cellW, top = (index / 7 + 1) * cellH;
            if (dayKey(day) == dayKey(selected)) {
                paint.setColor(Color.LTGRAY);
                canvas.drawCircle(x, top + cellH * 0.45f, cellH * 0.4f, paint);
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(d), x, top + cellH * 0.55f, paint);

            List<Integer> colors = events.get(dayKey(day));
            if (colors == null) continue;
            for (int i = 0; i < colors.size(); i++) {
                Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                dot.setColor(colors.get(i));
                // Dots are 3 radii apart and centred on the day: three colours sit at -3r, 0 and
                // +3r.
                canvas.drawCircle(x + (i - (colors.size() - 1) / 2f) * radius * 3, top + cellH * 0.8f, radius, dot);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // A swipe must move more than half a column (width/14) and more across than down;
                // anything shorter counts as a tap at the down point.
                if (Math.abs(dx) > getWidth() / 14f && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    scrollMonth(dx < 0 ? 1 : -1);
                } else {
                    performClick();
                    tap(downX, downY);
                }
                return true;
        }
        return true;
    }

    private void scrollMonth(int by) {
        // Adding months to day 1 keeps it on day 1 at 00:00; selected is left where it was.
        month.add(Calendar.MONTH, by);
        invalidate();
        if (listener != null) listener.onMonthScroll(month.getTime());
    }

    private void tap(float x, float y) {
        int row = (int) (y / (getHeight() / (float) ROWS)), col = (int) (x / (getWidth() / 7f));
        // Inverse of the layout in onDraw: with offset 2, a tap in row 1, column 2 gives d =
        // 0+2-2+1 = 1.
        int d = (row - 1) * 7 + col - offset() + 1;
        // Rejects the header row, an x on the right edge (col 7), and the blank cells before day 1
        // and after the last day.
        if (row < 1 || col > 6 || d < 1 || d > month.getActualMaximum(Calendar.DAY_OF_MONTH)) return;
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, d);
        selected.setTime(day.getTime());
        invalidate();
        if (listener != null) listener.onDayClick(day.getTime());
    }

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }
}
