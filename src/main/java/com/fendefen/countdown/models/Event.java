package com.fendefen.countdown.models;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.ArrayList;

/**
 * An event for the notifications: a date, how it repeats and how the live notification shows it.
 */
public class Event {
    public String id;
    public String name;
    public ZonedDateTime date;
    /** "never", "hourly", "daily", "weekly", "monthly" or "yearly". */
    public String repeatMode = "never";
    public int repeatInterval;
    /** Days on which a repeat never falls. */
    public ArrayList<DayOfWeek> daysExcluded = new ArrayList<>();
    public String displayMode;
    public boolean displayDecimals;
}
