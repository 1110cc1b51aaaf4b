package com.vellavel.abcbacore.helper;

import android.content.Context;

import com.vellavel.abcbacore.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Date Helper
 */
public class DateHelper {
    /**
     * Return the name of the month of the Date, or the "recent" section name for the current month
     * @param context the application context
     * @param itemDate the date
     * @return entire month name
     */
    public static String getMonth(Context context, Date itemDate) {
        // This is the default result, used for a null date and for the current month.
        String currentMonth = context.getResources().getString(R.string.sectionRecent);
        if (itemDate != null) {
            // The item's month and year are read in UTC while now uses the default zone. Near a
            // month boundary the two can therefore differ by one month.
            Calendar calItemDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar calNow = Calendar.getInstance();
            calItemDate.setTime(itemDate);
            calNow.setTime(new Date());

            int yearNow = calNow.get(Calendar.YEAR);
            int yearItemDate = calItemDate.get(Calendar.YEAR);
            // Both month and year must match for the date to count as recent.
            if (calItemDate.get(Calendar.MONTH) != calNow.get(Calendar.MONTH) || yearItemDate != yearNow) {
                String mounthFromRes = getMonthFromRes(context, calItemDate.get(Calendar.MONTH));
                // An empty resource string falls back to the locale's long month name.
                if (!mounthFromRes.isEmpty())
                    currentMonth = mounthFromRes;
                else
                    currentMonth = calItemDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

                // Specify the year if it is different form current year
                if (calItemDate.get(Calendar.YEAR) != calNow.get(Calendar.YEAR))
                    currentMonth += " " + String.valueOf(calItemDate.get(Calendar.YEAR));
            }
        }
        return currentMonth;
    }

    /**
     * Utils to get the month name from the application string resources
     * @param context the application context
     * @param monthNumber the month number
     * @return the month name
     */
    public static String getMonthFromRes(Context context, int monthNumber) {
        // monthNumber is zero-based, as in Calendar.MONTH. Values outside 0 to 11 give an empty
        // string.
        String monthName;

        switch (monthNumber) {
            case Calendar.JANUARY:
                monthName = context.getString(R.string.dateJanuary);
                break;

            case Calendar.FEBRUARY:
                monthName = context.getString(R.string.dateFebruary);
                break;

            case Calendar.MARCH:
                monthName = context.getString(R.string.dateMarch);
                break;

            case Calendar.APRIL:
                monthName = context.getString(R.string.dateApril);
                break;

            case Calendar.MAY:
                monthName = context.getString(R.string.dateMay);
                break;

            case Calendar.JUNE:
                monthName = context.getString(R.string.dateJune);
                break;

            case Calendar.JULY:
                monthName = context.getString(R.string.dateJuly);
                break;

            case Calendar.AUGUST:
                monthName = context.getString(R.string.dateAugust);
                break;

            case Calendar.SEPTEMBER:
                monthName = context.getString(R.string.dateSeptember);
                break;

            case Calendar.OCTOBER:
                monthName = context.getString(R.string.dateOctober);
                break;

            case Calendar.NOVEMBER:
                monthName = context.getString(R.string.dateNovember);
                break;

            case Calendar.DECEMBER:
                monthName = context.getString(R.string.dateDecember);
                break;

            default:
                monthName = "";
                break;
        }
        return monthName;
    }
}
