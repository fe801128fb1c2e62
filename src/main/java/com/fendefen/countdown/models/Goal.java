package com.fendefen.countdown.models;

/**
 * A goal of an entry: a name and a duration in seconds from the entry's date.
 */
public class Goal {
    public String id;
    public String name;
    public long duration;
    public String addictionId;
}
