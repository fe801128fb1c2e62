/*
 * A plain data holder that AddictionDatabase reads and writes column by column; the goals list is
 * filled only by getAddiction.
 */
package com.fendefen.countdown.models;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the app: a named date that the screens count to or from.
 */
public class Addiction {
    public String id;
    public String name;
    public String heading;
    public Enums.DisplayMode displayMode;
    public Enums.HeadingMode headingMode;
    /**
     * Stored as epoch milliseconds.
     */
    public DateTime dateTime;
    public String unit;
    public double filterOpacity;
    public String filterColorName;
    public String backgroundName;
    public boolean customBackground;
    public String customBackgroundPath;
    /**
     * No table column holds these two lists.
     */
    public ArrayList<String> reminders = new ArrayList<>();
    public ArrayList<String> milestones = new ArrayList<>();
    public boolean active;
    /**
     * The entry's place in the list; getAddictions sorts by it in ascending order.
     */
    public int order;
    public List<Goal> goals = new ArrayList<>();
}
