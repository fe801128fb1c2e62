package com.fendefen.countdown.utils;

import android.content.Context;
import android.graphics.Color;

import com.fendefen.countdown.R;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Goal;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Durations, colours and backgrounds of an entry.
 */
public class DurationCalculator {
    public int defaultFilterColorResId() {
        return R.color.filter_black;
    }

    public int defaultBackgroundResId() {
        return R.drawable.bg_preset_1;
    }

    /** Seconds from the entry's date to now; negative while the date is still ahead. */
    public long getElapsedSeconds(Addiction addiction) {
        return Seconds.secondsBetween(addiction.dateTime, DateTime.now()).getSeconds();
    }

    public double toDays(long seconds) {
        return seconds / 86400.0;
    }

    /** Rounds to two decimals. */
    public double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    public boolean isCompleted(Goal goal, Addiction addiction) {
        return getElapsedSeconds(addiction) >= goal.duration;
    }

    public double getProgressPercent(Goal goal, long elapsedSeconds) {
        return elapsedSeconds * 100.0 / goal.duration;
    }

    /** The image-loader URI of the entry's background: its own file, or the preset it names. */
    public String getBackgroundPath(Context context, Addiction addiction) {
        if (addiction.customBackground) {
            return "file://" + addiction.customBackgroundPath;
        }
        return "drawable://" + context.getResources().getIdentifier(addiction.backgroundName, "drawable", context.getPackageName());
    }

    /** Black with the opacity in percent (0 to 100) as its alpha. */
    public int opacityToColor(int opacity) {
        return Color.argb(Math.round(opacity * 255 / 100f), 0, 0, 0);
    }
}
