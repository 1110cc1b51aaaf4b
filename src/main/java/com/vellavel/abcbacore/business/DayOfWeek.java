package com.vellavel.abcbacore.business;

import java.util.Calendar;
import java.util.Locale;

public enum DayOfWeek {
    /**
     * Monday first. Ordinals are the bit positions in DaysOfWeek, so reordering changes stored
     * values.
     */
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    public static DayOfWeek FromCalendar(Calendar iDate) {
        int day = iDate.get(Calendar.DAY_OF_WEEK);
        // Calendar gives Sunday 1 to Saturday 7; subtracting 2 makes Monday 0, and Sunday's -1
        // wraps to 6.
        day -= 2;
        if (day < 0) day += 7;
        return DayOfWeek.values()[day];
    }

    public int toCalendar()
    {
        // return the calendar value corresponding to the parent's position in the enum
        // sunday = 1, monday = 2, etc

        int day = ordinal() + 2;
        // SUNDAY's ordinal 6 gives 8, which wraps to Calendar's Sunday, 1.
        if (day > 7) day = 1; // sunday
        return day;
    }

    public String getDisplayName() {
        // return localized name like Montag, Monday, lundi, ...

        // create calendar variable
        Calendar calendar = Calendar.getInstance();
        // Only the weekday is set; the rest of the current date does not affect the name.
        calendar.set(Calendar.DAY_OF_WEEK, toCalendar());

        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }
};
