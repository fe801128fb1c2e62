package com.fendefen.countdown.helpers;

import android.content.Context;

import com.fendefen.countdown.R;
import com.fendefen.countdown.models.Summary;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Date arithmetic of events: repeats, the parts of a duration and the "custom:" display modes.
 */
public class EventHelper {
    /** The types of a custom display mode, biggest first: years, months, days, hours, minutes, seconds. */
    private static final String TYPES = "YMDhms";
    private static final ChronoUnit[] TYPE_UNITS = {ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.DAYS,
            ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS};
    private final List<String> customTypes = new ArrayList<>();
    private final List<Long> customValues = new ArrayList<>();

    /**
     * The first occurrence after now of an event that repeats every repeatInterval units of its
     * mode from date, skipping excluded days. "never" (or an unknown mode) gives the date itself.
     */
    public ZonedDateTime getNextRepeatDate(String repeatMode, int repeatInterval, ZonedDateTime date, ZonedDateTime now, List<DayOfWeek> daysExcluded) {
        ChronoUnit unit;
        switch (repeatMode) {
            case "hourly": unit = ChronoUnit.HOURS; break;
            case "daily": unit = ChronoUnit.DAYS; break;
            case "weekly": unit = ChronoUnit.WEEKS; break;
            case "monthly": unit = ChronoUnit.MONTHS; break;
            case "yearly": unit = ChronoUnit.YEARS; break;
            default: return date;
        }
        int interval = Math.max(1, repeatInterval);
        boolean skipDays = daysExcluded != null && !daysExcluded.isEmpty() && daysExcluded.size() < 7;
        long step = Math.max(0, unit.between(date, now) / interval);
        ZonedDateTime next = date.plus(step * interval, unit);
        while (!next.isAfter(now) || (skipDays && daysExcluded.contains(next.getDayOfWeek()))) {
            step++;
            next = date.plus(step * interval, unit);
        }
        return next;
    }

    public long getSecondsBetween(ZonedDateTime from, ZonedDateTime to) {
        return ChronoUnit.SECONDS.between(from, to);
    }

    public Summary getSummary(ZonedDateTime now, ZonedDateTime to) {
        long[] parts = split(now, to, TYPES);
        Summary summary = new Summary();
        summary.years = parts[0];
        summary.months = parts[1];
        summary.days = parts[2];
        summary.hours = parts[3];
        summary.minutes = parts[4];
        summary.seconds = parts[5];
        return summary;
    }

    /** Splits the time from now to to into the given types, each as many whole units as fit. */
    private static long[] split(ZonedDateTime now, ZonedDateTime to, String types) {
        long[] parts = new long[TYPES.length()];
        ZonedDateTime at = now;
        for (int i = 0; i < TYPES.length(); i++) {
            if (types.indexOf(TYPES.charAt(i)) < 0) continue;
            parts[i] = TYPE_UNITS[i].between(at, to);
            at = at.plus(parts[i], TYPE_UNITS[i]);
        }
        return parts;
    }

    /** The seconds from from to to that fall on Monday to Friday. */
    public long calculateWeekdaysBetween(ZonedDateTime from, ZonedDateTime to) {
        long seconds = 0;
        ZonedDateTime at = from;
        while (at.isBefore(to)) {
            ZonedDateTime dayEnd = at.toLocalDate().plusDays(1).atStartOfDay(at.getZone());
            ZonedDateTime end = dayEnd.isBefore(to) ? dayEnd : to;
            if (at.getDayOfWeek() != DayOfWeek.SATURDAY && at.getDayOfWeek() != DayOfWeek.SUNDAY) {
                seconds += ChronoUnit.SECONDS.between(at, end);
            }
            at = end;
        }
        return seconds;
    }

    /**
     * Splits the time from now to to into the types that a display mode such as "custom:Dhm"
     * names; the calls below read the result.
     */
    public void getCustomSummary(ZonedDateTime now, ZonedDateTime to, String displayMode) {
        String types = displayMode.substring(displayMode.indexOf(':') + 1);
        long[] parts = split(now, to, types);
        customTypes.clear();
        customValues.clear();
        for (int i = 0; i < TYPES.length(); i++) {
            if (types.indexOf(TYPES.charAt(i)) >= 0) {
                customTypes.add(String.valueOf(TYPES.charAt(i)));
                customValues.add(parts[i]);
            }
        }
    }

    public int getCustomTypeCount() {
        return customTypes.size();
    }

    /** The first count of the six positions show a type. */
    public boolean isPositionEnabled(int position, int count) {
        return position <= count;
    }

    /** The n-th (from 1) biggest type of the custom mode. */
    public String getNthBiggestCustomType(int n) {
        return customTypes.get(n - 1);
    }

    /** The value of a type of the custom mode, at least two digits, such as "03". */
    public String getValueForCustomType(String type) {
        long value = customValues.get(customTypes.indexOf(type));
        return value >= 10 ? String.valueOf(value) : "0" + value;
    }

    public String getLabelForCustomType(String type, Context context) {
        int[] labels = {R.string.labelYears, R.string.labelMonths, R.string.labelDays,
                R.string.labelHours, R.string.labelMinutes, R.string.labelSeconds};
        return context.getString(labels[TYPES.indexOf(type)]);
    }
}
