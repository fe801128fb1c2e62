/*
 * Checks EventHelper's date arithmetic with fixed Europe/Berlin times. The tests cover the next
 * occurrence of a repeating event, calendar summaries, seconds and weekday seconds between two
 * times, and the custom summary selected by a format string. The custom checks depend on call
 * order: getCustomSummary fills the state that the count, type, value and position queries read
 * afterwards.
 */
package com.fendefen.countdown.helpers;

import static org.junit.Assert.assertEquals;

import com.fendefen.countdown.models.Summary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EventHelperTest {
    private final EventHelper helper = new EventHelper();
    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    /**
     * All times fall on whole minutes in one zone, so the expected values are exact.
     */
    private static ZonedDateTime at(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ZONE);
    }

    @Test
    public void nextRepeatDateFollowsModeIntervalAndExcludedDays() {
        ZonedDateTime start = at(2024, 1, 31, 10, 0); // a Wednesday
        ZonedDateTime now = at(2024, 3, 5, 12, 0); // a Tuesday
        assertEquals(start, helper.getNextRepeatDate("never", 0, start, now, null));
        // From 31 January 10:00 to 5 March 10:00 is 34 days, or 816 hours, a multiple of 3, so the
        // next 3-hour step after 12:00 is 13:00.
        assertEquals(at(2024, 3, 5, 13, 0), helper.getNextRepeatDate("hourly", 3, start, now, null));
        assertEquals(at(2024, 3, 6, 10, 0), helper.getNextRepeatDate("daily", 1, start, now, Collections.emptyList()));
        // A daily repeat lands on 6 March, a Wednesday; excluding Wednesday moves it to 7 March.
        assertEquals(at(2024, 3, 7, 10, 0), helper.getNextRepeatDate("daily", 1, start, now, Arrays.asList(DayOfWeek.WEDNESDAY)));
        // Every 2 weeks from 31 January gives 14 and 28 February, then 13 March.
        assertEquals(at(2024, 3, 13, 10, 0), helper.getNextRepeatDate("weekly", 2, start, now, null));
        // A monthly repeat keeps day 31, giving 31 March rather than a date carried on from 29
        // February.
        assertEquals(at(2024, 3, 31, 10, 0), helper.getNextRepeatDate("monthly", 1, start, now, null));
        assertEquals(at(2025, 1, 31, 10, 0), helper.getNextRepeatDate("yearly", 1, start, now, null));
        ZonedDateTime future = at(2024, 4, 1, 0, 0);
        // A start still in the future is returned as it is.
        assertEquals(future, helper.getNextRepeatDate("daily", 1, future, now, null));
    }

    @Test
    public void summaryWeekdaysAndCustomTypes() {
        ZonedDateTime now = at(2024, 1, 15, 8, 30);
        ZonedDateTime to = at(2025, 3, 17, 10, 45).plusSeconds(9);
        Summary s = helper.getSummary(now, to);
        // 15 Jan 2024 08:30 to 17 Mar 2025 10:45:09 is 1 year, 2 months, 2 days, 2 hours, 15
        // minutes and 9 seconds.
        assertEquals(Arrays.asList(1L, 2L, 2L, 2L, 15L, 9L), Arrays.asList(s.years, s.months, s.days, s.hours, s.minutes, s.seconds));
        assertEquals(3600 * 2, helper.getSecondsBetween(at(2024, 1, 1, 0, 0), at(2024, 1, 1, 2, 0)));

        // Friday 20:00 to Monday 06:00: four hours of Friday and six of Monday.
        assertEquals(10 * 3600, helper.calculateWeekdaysBetween(at(2024, 1, 19, 20, 0), at(2024, 1, 22, 6, 0)));

        // custom:Dh asks for total days and hours. 366 days reach 15 Jan 2025, 59 more reach 15
        // March, and 2 more give 427 days. The 2 hours left are padded to 02.
        helper.getCustomSummary(now, to, "custom:Dh");
        assertEquals(2, helper.getCustomTypeCount());
        assertEquals("D", helper.getNthBiggestCustomType(1));
        assertEquals("h", helper.getNthBiggestCustomType(2));
        assertEquals("427", helper.getValueForCustomType("D"));
        assertEquals("02", helper.getValueForCustomType("h"));
        // Positions run from 1 up to the type count, so 3 is out of range for two types.
        assertEquals(true, helper.isPositionEnabled(2, 2));
        assertEquals(false, helper.isPositionEnabled(3, 2));
        assertEquals("d", helper.getLabelForCustomType("D", RuntimeEnvironment.getApplication()));
    }
}
