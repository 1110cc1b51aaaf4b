/*
 * Checks, as plain JVM code, how Recurrence computes the next date after a processed day, and
 * which validity code it reports for incomplete rules. Each next-date method takes the last
 * processed day and an upper bound; the bound here is FAR, well past the test dates, except where
 * the test is about the bound. Dates go in and come out as yyyy-MM-dd text in UTC through the
 * helpers, so results compare as strings whatever the machine's time zone.
 */
package com.vellavel.abcbacore.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The dates a recurrence gives after a processed one, and the rules it must meet (plain JVM). */
public class RecurrenceDatesTest
{
    /**
     * Shared upper bound for every call; only year, month and day are set, so the time of day
     * stays that of class loading.
     */
    private static final Calendar FAR = Calendar.getInstance();

    static
    {
        FAR.set(2030, Calendar.JANUARY, 1);
    }

    @Test
    public void daysOfMonthMissingFromShortMonthsFallOnTheirLastDayOnce()
    {
        Recurrence recurrence = new Recurrence();
        recurrence.getMonthlyData().daysOfMonth.set(30);
        recurrence.getMonthlyData().daysOfMonth.set(31);
        // From Jan 31, February has neither the 30th nor the 31st, so the next date falls on its
        // last day, Feb 28.
        assertEquals("2025-02-28", next(recurrence.getNextMonthlyDaysOfMonthOccurrence(day("2025-01-31"), FAR)));
        // From Feb 28 the next date is Mar 30, so the fallback day is used once and not repeated.
        assertEquals("2025-03-30", next(recurrence.getNextMonthlyDaysOfMonthOccurrence(day("2025-02-28"), FAR)));
    }

    @Test
    public void firstWeekdayOfTheMonthOrFromADay()
    {
        Recurrence recurrence = new Recurrence();
        recurrence.getMonthlyData().dayOfWeek = DayOfWeek.MONDAY;
        recurrence.getMonthlyData().dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.FIRST_OF_MONTH;
        // Mar 1, 2025 is a Saturday, so the first Monday of March is the 3rd; from there, April's
        // first Monday is the 7th.
        assertEquals("2025-03-03", next(recurrence.getNextMonthlyFirstOfOccurrence(day("2025-03-01"), FAR)));
        assertEquals("2025-04-07", next(recurrence.getNextMonthlyFirstOfOccurrence(day("2025-03-03"), FAR)));
        recurrence.getMonthlyData().dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.FIRST_FROM;
        recurrence.getMonthlyData().dayOfMonth = 10;
        // FIRST_FROM takes the first Monday on or after the 10th: Mar 10 is itself a Monday, and
        // in April the 10th is a Thursday, giving Apr 14.
        assertEquals("2025-03-10", next(recurrence.getNextMonthlyFirstOfOccurrence(day("2025-03-01"), FAR)));
        assertEquals("2025-04-14", next(recurrence.getNextMonthlyFirstOfOccurrence(day("2025-03-10"), FAR)));
        recurrence.getMonthlyData().dayOfWeek = DayOfWeek.THURSDAY;
        // Counted from Mar 11, the first Thursday on or after the 10th is Mar 13.
        assertEquals("2025-03-13", next(recurrence.getNextMonthlyFirstOfOccurrence(day("2025-03-11"), FAR)));
    }

    @Test
    public void lastWeekdayOfTheMonthOrUntilADayClampedToTheMonth()
    {
        Recurrence recurrence = new Recurrence();
        recurrence.getMonthlyData().dayOfWeek = DayOfWeek.FRIDAY;
        recurrence.getMonthlyData().dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.LAST_OF_MONTH;
        // Mar 31, 2025 is a Monday, so the last Friday of March is the 28th.
        assertEquals("2025-03-28", next(recurrence.getNextMonthlyLastOfOccurrence(day("2025-03-01"), FAR)));
        recurrence.getMonthlyData().dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.LAST_UNTIL;
        recurrence.getMonthlyData().dayOfMonth = 20;
        // LAST_UNTIL takes the last Friday on or before the 20th: Mar 20 is a Thursday, giving Mar
        // 14; Apr 20 is a Sunday, giving Apr 18.
        assertEquals("2025-03-14", next(recurrence.getNextMonthlyLastOfOccurrence(day("2025-03-01"), FAR)));
        assertEquals("2025-04-18", next(recurrence.getNextMonthlyLastOfOccurrence(day("2025-03-14"), FAR)));
        recurrence.getMonthlyData().dayOfMonth = 31;
        // April has no 31st, so the limit is clamped to Apr 30, a Wednesday, and the last Friday
        // before it is Apr 25.
        assertEquals("2025-04-25", next(recurrence.getNextMonthlyLastOfOccurrence(day("2025-04-01"), FAR)));
    }

    @Test
    public void weeklyAndDailyStepsStopAtTheBound()
    {
        Recurrence recurrence = new Recurrence();
        recurrence.getDaysOfWeek().set(DayOfWeek.MONDAY);
        recurrence.getDaysOfWeek().set(DayOfWeek.THURSDAY);
        // From Monday Mar 3, the next chosen weekday is Thursday Mar 6.
        assertEquals("2025-03-06", next(recurrence.getNextWeeklyOccurrence(day("2025-03-03"), FAR)));
        assertEquals("2025-03-04", next(recurrence.getNextDailyOccurrence(day("2025-03-03"), FAR)));
        Calendar bound = Calendar.getInstance();
        bound.setTime(day("2025-03-04"));
        // The next daily date would be Mar 5, which lies past the bound of Mar 4, so null comes
        // back.
        assertNull(recurrence.getNextDailyOccurrence(day("2025-03-04"), bound));
        recurrence.setType(Recurrence.Type.NEVER);
        recurrence.setLastProcessedDate(day("2025-03-04"));
        // A NEVER rule gives no next date, even with a processed date set.
        assertNull(recurrence.getNextOccurrence(null));
    }

    @Test
    public void rulesWithoutTheirDaysAreInvalid()
    {
        Recurrence recurrence = new Recurrence();
        // A new Recurrence is expected to report a missing day of month until one is set.
        assertEquals(Recurrence.Validity.MISSING_DAY_OF_MONTH, recurrence.checkValidity());
        recurrence.getMonthlyData().dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.FIRST_FROM;
        // FIRST_FROM needs dayOfMonth as well; the test expects 31 to be accepted.
        assertEquals(Recurrence.Validity.INVALID_FROM_UNTIL_DAY_OF_MONTH, recurrence.checkValidity());
        recurrence.getMonthlyData().dayOfMonth = 31;
        assertEquals(Recurrence.Validity.VALID, recurrence.checkValidity());
        recurrence.setType(Recurrence.Type.WEEKLY);
        assertEquals(Recurrence.Validity.MISSING_DAY_OF_WEEK, recurrence.checkValidity());
        // A rule that is not valid is expected to give empty text.
        assertEquals("", recurrence.getText());
    }

    private static Date day(String text)
    {
        try {
            return format().parse(text);
        }
        catch (ParseException e) {
            // A malformed date fails the test as an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static String next(Date date)
    {
        return format().format(date);
    }

    private static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // UTC on both parse and format keeps a parsed day from shifting to a neighbouring date.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
