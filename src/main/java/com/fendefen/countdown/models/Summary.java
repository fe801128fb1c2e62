package com.fendefen.countdown.models;

/**
 * The time between two dates in years, months, days, hours, minutes and seconds.
 */
public class Summary {
    public long years;
    public long months;
    public long days;
    public long hours;
    public long minutes;
    public long seconds;
}
