package com.fendefen.countdown;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.EventHelper;
import com.fendefen.countdown.helpers.PendingIntentHelper;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.Summary;
import com.fendefen.countdown.models.WidgetConfig;

import java.text.DateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * The home-screen widget: an entry's counter in its display mode, drawn from the widget's
 * WidgetConfig, or from the Settings choice for a widget that has none.
 */
public class WidgetProvider extends AppWidgetProvider {
    /** The colours of widget_backgrounds, by index. */
    private static final int[] BACKGROUNDS = {0x000000, 0x0D2B5C, 0x1B5E20};
    /** The text sizes (sp) of widget_scale, by index. */
    private static final float[] TEXT_SIZES = {14, 18, 24};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        AddictionDatabase database = new AddictionDatabase(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int darknessSteps = context.getResources().getStringArray(R.array.widget_darkness).length;
        for (int widgetId : widgetIds) {
            WidgetConfig config = database.getWidgetConfig(widgetId);
            if (config == null) {
                config = new WidgetConfig();
                config.addictionId = prefs.getString(PreferencesActivity.ADDICTION_KEY, "");
                config.displayMode = Enums.parseDisplayMode(context, prefs.getString(PreferencesActivity.DISPLAY_MODE_KEY,
                        Enums.displayModeName(context, Enums.DisplayMode.Total_Days)));
                config.darkness = 2;
                config.showName = true;
            }
            Addiction addiction = database.getAddiction(config.addictionId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            int alpha = (config.darkness + 1) * 255 / darknessSteps;
            views.setInt(R.id.widgetRoot, "setBackgroundColor", (alpha << 24) | BACKGROUNDS[config.background]);
            views.setTextViewTextSize(R.id.tvWidgetCounter, TypedValue.COMPLEX_UNIT_SP, TEXT_SIZES[config.textSize]);
            views.setViewVisibility(R.id.tvWidgetName, config.showName ? View.VISIBLE : View.GONE);
            views.setTextViewText(R.id.tvWidgetName, addiction == null ? "" : addiction.name);
            views.setTextViewText(R.id.tvWidgetCounter, addiction == null ? "" : counter(context, addiction, config.displayMode));
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntentHelper.getImmutable(0)));
            manager.updateAppWidget(widgetId, views);
        }
        database.close();
    }

    /** The time between now and the entry's date in the display mode. */
    static String counter(Context context, Addiction addiction, Enums.DisplayMode mode) {
        EventHelper helper = new EventHelper();
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(addiction.dateTime.getMillis()), ZoneId.systemDefault());
        ZonedDateTime from = now.isBefore(date) ? now : date;
        ZonedDateTime to = now.isBefore(date) ? date : now;
        double seconds = helper.getSecondsBetween(from, to);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (mode) {
            case Summary:
                Summary s = helper.getSummary(from, to);
                long[] parts = {s.years, s.months, s.days, s.hours, s.minutes};
                String types = "YMDhm";
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] == 0 && text.length() == 0 && i < parts.length - 1) continue;
                    text.append(parts[i]).append(helper.getLabelForCustomType(types.substring(i, i + 1), context)).append(' ');
                }
                return text.toString().trim();
            case Since:
                return DateFormat.getDateInstance(DateFormat.LONG).format(addiction.dateTime.toDate());
            case Whole_Days:
                return (long) (seconds / 86400) + " " + context.getString(R.string.counterDays);
            case Total_Seconds:
                return total(context, seconds, R.string.counterSeconds);
            case Total_Minutes:
                return total(context, seconds / 60, R.string.counterMinutes);
            case Total_Hours:
                return total(context, seconds / 3600, R.string.counterHours);
            case Total_Days:
                return total(context, seconds / 86400, R.string.counterDays);
            case Total_Weeks:
                return total(context, seconds / 604800, R.string.counterWeeks);
            case Total_Months:
                return total(context, seconds / 86400 / 30.4375, R.string.counterMonths);
            case Total_Years:
                return total(context, seconds / 86400 / 365.25, R.string.counterYears);
            case Total_Heartbeats:
                return total(context, seconds / 60 * prefs.getFloat("heartbeats", 70), R.string.counterHeartbeats);
            default:
                return total(context, seconds / 60 * prefs.getFloat("breaths", 16), R.string.counterBreaths);
        }
    }

    private static String total(Context context, double value, int unit) {
        return String.format("%.2f %s", value, context.getString(unit));
    }
}
