/*
 * Maps entries, widget settings and goals to three SQLite tables and back. Reads open cursors in
 * try-with-resources and turn rows into model objects through readAddiction and readGoal. Writes
 * build ContentValues through the overloaded values helpers and go straight to insert, update or
 * delete. Enums are stored by constant name and booleans as 1 or 0, so renaming an enum constant
 * makes older rows unreadable. Goals are linked to entries only through their addictionId column.
 */
package com.fendefen.countdown.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.Event;
import com.fendefen.countdown.models.Goal;
import com.fendefen.countdown.models.WidgetConfig;

import org.joda.time.DateTime;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;

/**
 * The app's store: the file "sobertime.db" that CloudActivity backs up and restores.
 */
public class AddictionDatabase extends SQLiteOpenHelper {
    public static final String NAME = "sobertime.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file, and calls
     * onUpgrade when the stored one is lower.
     */
    public static final int VERSION = 6;

    public AddictionDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created; an existing file keeps its schema and goes
        // through onUpgrade instead.
        db.execSQL("CREATE TABLE addictions (id TEXT PRIMARY KEY, name TEXT, heading TEXT, displayMode TEXT,"
                + " headingMode TEXT, dateTime INTEGER, unit TEXT, filterOpacity REAL, filterColorName TEXT,"
                + " backgroundName TEXT, customBackground INTEGER, customBackgroundPath TEXT, active INTEGER,"
                + " sortOrder INTEGER)");
        // widgetId is the primary key, so each widget has at most one row; inserting a second row
        // with the same id makes insert return -1.
        db.execSQL("CREATE TABLE widgets (widgetId INTEGER PRIMARY KEY, addictionId TEXT, textSize INTEGER,"
                + " darkness INTEGER, background INTEGER, displayMode TEXT, showName INTEGER)");
        db.execSQL("CREATE TABLE goals (id TEXT PRIMARY KEY, addictionId TEXT, name TEXT, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Addiction> getAddictions() {
        ArrayList<Addiction> addictions = new ArrayList<>();
        // Ordered by sortOrder, with dateTime breaking ties between equal places. Goals are not
        // loaded here, so each entry's goals list stays empty.
        try (Cursor c = getReadableDatabase().query("addictions", null, null, null, null, null, "sortOrder, dateTime")) {
            while (c.moveToNext()) {
                addictions.add(readAddiction(c));
            }
        }
        return addictions;
    }

    public Addiction getAddiction(String id) {
        // Returns null when no row has this id.
        try (Cursor c = getReadableDatabase().query("addictions", null, "id = ?", new String[]{id}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            Addiction addiction = readAddiction(c);
            // The entry's goals, shortest duration first, are attached only on this path.
            try (Cursor g = getReadableDatabase().query("goals", null, "addictionId = ?", new String[]{id}, null, null, "duration")) {
                while (g.moveToNext()) {
                    addiction.goals.add(readGoal(g));
                }
            }
            return addiction;
        }
    }

    /** Every entry as an event that never repeats, shown in the live notification in its display mode. */
    public ArrayList<Event> getAllEvents() {
        ArrayList<Event> events = new ArrayList<>();
        for (Addiction addiction : getAddictions()) {
            Event event = new Event();
            event.id = addiction.id;
            event.name = addiction.name;
            // Joda epoch millis are converted to java.time in the device's default zone.
            event.date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(addiction.dateTime.getMillis()), ZoneId.systemDefault());
            String mode = addiction.displayMode.name();
            // Any mode whose name starts with Total_ shows decimals.
            event.displayDecimals = mode.startsWith("Total_");
            // Summary gives "summary", Since gives "justDate" and Whole_Days gives "days". Any
            // other mode is read as Total_X and gives X in lower case.
            event.displayMode = addiction.displayMode == Enums.DisplayMode.Summary ? "summary"
                    : addiction.displayMode == Enums.DisplayMode.Since ? "justDate"
                    : addiction.displayMode == Enums.DisplayMode.Whole_Days ? "days"
                    : mode.substring("Total_".length()).toLowerCase();
            events.add(event);
        }
        return events;
    }

    public WidgetConfig getWidgetConfig(int widgetId) {
        // Returns null when the widget has no row.
        try (Cursor c = getReadableDatabase().query("widgets", null, "widgetId = ?", new String[]{String.valueOf(widgetId)}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            WidgetConfig config = new WidgetConfig();
            config.widgetId = widgetId;
            config.addictionId = c.getString(c.getColumnIndexOrThrow("addictionId"));
            config.textSize = c.getInt(c.getColumnIndexOrThrow("textSize"));
            config.darkness = c.getInt(c.getColumnIndexOrThrow("darkness"));
            config.background = c.getInt(c.getColumnIndexOrThrow("background"));
            // Unlike readAddiction, this read has no default, so the stored name must match a
            // current constant.
            config.displayMode = Enums.DisplayMode.valueOf(c.getString(c.getColumnIndexOrThrow("displayMode")));
            config.showName = c.getInt(c.getColumnIndexOrThrow("showName")) != 0;
            return config;
        }
    }

    public void insertWidgetConfig(WidgetConfig config) {
        // Adds a new row only; use updateWidgetConfig for a widget that already has one.
        getWritableDatabase().insert("widgets", null, values(config));
    }

    public void updateWidgetConfig(WidgetConfig config) {
        // Changes nothing when no row has this widgetId.
        getWritableDatabase().update("widgets", values(config), "widgetId = ?", new String[]{String.valueOf(config.widgetId)});
    }

    private static ContentValues values(WidgetConfig config) {
        ContentValues v = new ContentValues();
        v.put("widgetId", config.widgetId);
        v.put("addictionId", config.addictionId);
        v.put("textSize", config.textSize);
        v.put("darkness", config.darkness);
        v.put("background", config.background);
        // displayMode must not be null here, since name() is called on it.
        v.put("displayMode", config.displayMode.name());
        v.put("showName", config.showName ? 1 : 0);
        return v;
    }

    public Goal getGoal(String id) {
        try (Cursor c = getReadableDatabase().query("goals", null, "id = ?", new String[]{id}, null, null, null)) {
            // Returns null when no goal has this id.
            return c.moveToFirst() ? readGoal(c) : null;
        }
    }

    public void addGoal(Goal goal) {
        getWritableDatabase().insert("goals", null, values(goal));
    }

    public void updateGoal(Goal goal) {
        getWritableDatabase().update("goals", values(goal), "id = ?", new String[]{goal.id});
    }

    public void deleteGoal(String id) {
        getWritableDatabase().delete("goals", "id = ?", new String[]{id});
    }

    /** Each write above is committed as it happens, so nothing is left to save. */
    public void saveChanges() {
    }

    private static ContentValues values(Goal goal) {
        ContentValues v = new ContentValues();
        v.put("id", goal.id);
        v.put("addictionId", goal.addictionId);
        v.put("name", goal.name);
        v.put("duration", goal.duration);
        return v;
    }

    private static Goal readGoal(Cursor c) {
        Goal goal = new Goal();
        goal.id = c.getString(c.getColumnIndexOrThrow("id"));
        goal.addictionId = c.getString(c.getColumnIndexOrThrow("addictionId"));
        goal.name = c.getString(c.getColumnIndexOrThrow("name"));
        goal.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
        return goal;
    }

    /** A new entry takes the place after the last one. */
    public void addAddiction(Addiction addiction) {
        // The new place is one past the highest sortOrder, or 0 on an empty table, where MAX gives
        // NULL and COALESCE turns it into 0. For example, orders 0, 1 and 4 give 5. The result is
        // also written into the passed object.
        addiction.order = (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COALESCE(MAX(sortOrder) + 1, 0) FROM addictions", null);
        getWritableDatabase().insert("addictions", null, values(addiction));
    }

    public void updateAddiction(Addiction addiction) {
        // Rewrites every column, sortOrder included, so the object's order must be current.
        getWritableDatabase().update("addictions", values(addiction), "id = ?", new String[]{addiction.id});
    }

    private static ContentValues values(Addiction a) {
        ContentValues v = new ContentValues();
        v.put("id", a.id);
        v.put("name", a.name);
        v.put("heading", a.heading);
        // A null enum is stored as NULL; readAddiction reads it back as Summary or EventName.
        v.put("displayMode", a.displayMode == null ? null : a.displayMode.name());
        v.put("headingMode", a.headingMode == null ? null : a.headingMode.name());
        v.put("dateTime", a.dateTime == null ? null : a.dateTime.getMillis());
        v.put("unit", a.unit);
        v.put("filterOpacity", a.filterOpacity);
        v.put("filterColorName", a.filterColorName);
        v.put("backgroundName", a.backgroundName);
        // Booleans are stored as 1 or 0 and read back as true for any non-zero value.
        v.put("customBackground", a.customBackground ? 1 : 0);
        v.put("customBackgroundPath", a.customBackgroundPath);
        v.put("active", a.active ? 1 : 0);
        v.put("sortOrder", a.order);
        return v;
    }

    private static Addiction readAddiction(Cursor c) {
        Addiction a = new Addiction();
        a.id = c.getString(c.getColumnIndexOrThrow("id"));
        a.name = c.getString(c.getColumnIndexOrThrow("name"));
        a.heading = c.getString(c.getColumnIndexOrThrow("heading"));
        String displayMode = c.getString(c.getColumnIndexOrThrow("displayMode"));
        a.displayMode = displayMode == null ? Enums.DisplayMode.Summary : Enums.DisplayMode.valueOf(displayMode);
        String headingMode = c.getString(c.getColumnIndexOrThrow("headingMode"));
        a.headingMode = headingMode == null ? Enums.HeadingMode.EventName : Enums.HeadingMode.valueOf(headingMode);
        // The column holds epoch milliseconds, as written by values.
        a.dateTime = new DateTime(c.getLong(c.getColumnIndexOrThrow("dateTime")));
        a.unit = c.getString(c.getColumnIndexOrThrow("unit"));
        a.filterOpacity = c.getDouble(c.getColumnIndexOrThrow("filterOpacity"));
        a.filterColorName = c.getString(c.getColumnIndexOrThrow("filterColorName"));
        a.backgroundName = c.getString(c.getColumnIndexOrThrow("backgroundName"));
        a.customBackground = c.getInt(c.getColumnIndexOrThrow("customBackground")) != 0;
        a.customBackgroundPath = c.getString(c.getColumnIndexOrThrow("customBackgroundPath"));
        a.active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
        // sortOrder is the column behind getAddictions' ordering.
        a.order = c.getInt(c.getColumnIndexOrThrow("sortOrder"));
        return a;
    }
}
