/*
 * Holds a time and a colour; addEvents files the colour under the time's calendar day.
 */
package com.daldenix.vtecsalemaster.Widget.Calendar;

/**
 * A mark on one day of CompactCalendarView, drawn as a dot of its colour under that day.
 */
public class Event {
    final long timeInMillis;
    final int color;

    public Event(long timeInMillis, int color) {
        this.timeInMillis = timeInMillis;
        this.color = color;
    }
}
