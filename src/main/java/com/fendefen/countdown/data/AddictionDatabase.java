package com.fendefen.countdown.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * The app's store: the file "sobertime.db" that CloudActivity backs up and restores.
 */
public class AddictionDatabase extends SQLiteOpenHelper {
    public static final String NAME = "sobertime.db";
    public static final int VERSION = 6;

    public AddictionDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE addictions (id TEXT PRIMARY KEY, name TEXT, heading TEXT, displayMode TEXT,"
                + " headingMode TEXT, dateTime INTEGER, unit TEXT, filterOpacity REAL, filterColorName TEXT,"
                + " backgroundName TEXT, customBackground INTEGER, customBackgroundPath TEXT, active INTEGER,"
                + " sortOrder INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Addiction> getAddictions() {
        ArrayList<Addiction> addictions = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("addictions", null, null, null, null, null, "sortOrder, dateTime")) {
            while (c.moveToNext()) {
                addictions.add(readAddiction(c));
            }
        }
        return addictions;
    }

    public Addiction getAddiction(String id) {
        try (Cursor c = getReadableDatabase().query("addictions", null, "id = ?", new String[]{id}, null, null, null)) {
            return c.moveToFirst() ? readAddiction(c) : null;
        }
    }

    public void addAddiction(Addiction addiction) {
        getWritableDatabase().insert("addictions", null, values(addiction));
    }

    public void updateAddiction(Addiction addiction) {
        getWritableDatabase().update("addictions", values(addiction), "id = ?", new String[]{addiction.id});
    }

    private static ContentValues values(Addiction a) {
        ContentValues v = new ContentValues();
        v.put("id", a.id);
        v.put("name", a.name);
        v.put("heading", a.heading);
        v.put("displayMode", a.displayMode == null ? null : a.displayMode.name());
        v.put("headingMode", a.headingMode == null ? null : a.headingMode.name());
        v.put("dateTime", a.dateTime == null ? null : a.dateTime.getMillis());
        v.put("unit", a.unit);
        v.put("filterOpacity", a.filterOpacity);
        v.put("filterColorName", a.filterColorName);
        v.put("backgroundName", a.backgroundName);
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
        a.dateTime = new DateTime(c.getLong(c.getColumnIndexOrThrow("dateTime")));
        a.unit = c.getString(c.getColumnIndexOrThrow("unit"));
        a.filterOpacity = c.getDouble(c.getColumnIndexOrThrow("filterOpacity"));
        a.filterColorName = c.getString(c.getColumnIndexOrThrow("filterColorName"));
        a.backgroundName = c.getString(c.getColumnIndexOrThrow("backgroundName"));
        a.customBackground = c.getInt(c.getColumnIndexOrThrow("customBackground")) != 0;
        a.customBackgroundPath = c.getString(c.getColumnIndexOrThrow("customBackgroundPath"));
        a.active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
        a.order = c.getInt(c.getColumnIndexOrThrow("sortOrder"));
        return a;
    }
}
