/*
 * Defines the widget's heading modes, display modes and background sources, and converts the first
 * two to and from the localized text stored in R.array.heading_modes and R.array.display_modes.
 * Settings are saved as that text, so parsing a stored value matches it against the current
 * resource array by index. For display modes, it then also checks fixed English names before
 * giving up. Any unknown input falls back to a default value instead of failing. The arrays must
 * keep the index positions these methods assume.
 */
package com.fendefen.countdown.models;

import android.content.Context;
import android.content.res.Resources;

import com.fendefen.countdown.R;

public class Enums {
    public enum HeadingMode {
        EventName,
        TextHeading,
        Nothing
    }

    /**
     * The order of the constants here differs from the order of R.array.display_modes; the mapping
     * is kept only by the explicit index branches below. For example, Total_Days is the seventh
     * constant but array[1].
     */
    public enum DisplayMode {
        Summary,
        Since,
        Whole_Days,
        Total_Seconds,
        Total_Minutes,
        Total_Hours,
        Total_Days,
        Total_Weeks,
        Total_Months,
        Total_Years,
        Total_Heartbeats,
        Total_Breaths
    }

    public enum BackgroundSource {
        Custom,
        App,
        Online
    }

    /**
     * Maps heading_modes[0], [1] and [2] to EventName, TextHeading and Nothing; any other text
     * gives EventName. A null mode would throw on equals.
     */
    public static HeadingMode parseHeadingMode(Context context, String mode) {
        Resources r = context.getResources();
        String[] array = r.getStringArray(R.array.heading_modes);
        if (mode.equals(array[0]))
            return HeadingMode.EventName;
        else if (mode.equals(array[1]))
            return HeadingMode.TextHeading;
        else if (mode.equals(array[2]))
            return HeadingMode.Nothing;
        else
            return HeadingMode.EventName;
    }

    /**
     * The reverse of parseHeadingMode; the last branch falls back to array[0].
     */
    public static String headingModeName(Context context, HeadingMode mode) {
        Resources r = context.getResources();
        String[] array = r.getStringArray(R.array.heading_modes);
        if(mode == HeadingMode.EventName)
            return array[0];
        else if(mode == HeadingMode.TextHeading)
            return array[1];
        else if(mode == HeadingMode.Nothing)
            return array[2];
        else
            return array[0];
    }

    /**
     * Each mode has a fixed index: Summary 0, Total_Days 1, Whole_Days 2, Total_Weeks 3,
     * Total_Months 4, Total_Years 5, Total_Hours 6, Total_Minutes 7, Total_Seconds 8,
     * Total_Heartbeats 9, Total_Breaths 10, Since 11. The array must have at least 12 entries, or
     * a lookup can go out of bounds.
     */
    public static String displayModeName(Context context, Enums.DisplayMode displayMode) {
        Resources r = context.getResources();
        String[] array = r.getStringArray(R.array.display_modes);
        if(displayMode == Enums.DisplayMode.Summary)
            return array[0];
        else if(displayMode == Enums.DisplayMode.Total_Days)
            return array[1];
        else if(displayMode == Enums.DisplayMode.Whole_Days)
            return array[2];
        else if(displayMode == Enums.DisplayMode.Total_Weeks)
            return array[3];
        else if(displayMode == Enums.DisplayMode.Total_Months)
            return array[4];
        else if(displayMode == Enums.DisplayMode.Total_Years)
            return array[5];
        else if(displayMode == Enums.DisplayMode.Total_Hours)
            return array[6];
        else if(displayMode == Enums.DisplayMode.Total_Minutes)
            return array[7];
        else if(displayMode == Enums.DisplayMode.Total_Seconds)
            return array[8];
        else if(displayMode == Enums.DisplayMode.Total_Heartbeats)
            return array[9];
        else if(displayMode == Enums.DisplayMode.Total_Breaths)
            return array[10];
        else if(displayMode == Enums.DisplayMode.Since)
            return array[11];
        else
            return array[0];
    }

    /**
     * Checks the localized array first, then fixed English names, then returns Summary. For
     * example, the text of array[2] gives Whole_Days, "Just show me the date" gives Since, and an
     * unmatched string gives Summary.
     */
    public static DisplayMode parseDisplayMode(Context context, String display) {
        Resources r = context.getResources();
        String[] array = r.getStringArray(R.array.display_modes);
        if(display.equals(array[0]))
            return DisplayMode.Summary;
        else if(display.equals(array[1]))
            return DisplayMode.Total_Days;
        else if(display.equals(array[2]))
            return DisplayMode.Whole_Days;
        else if(display.equals(array[3]))
            return DisplayMode.Total_Weeks;
        else if(display.equals(array[4]))
            return DisplayMode.Total_Months;
        else if(display.equals(array[5]))
            return DisplayMode.Total_Years;
        else if(display.equals(array[6]))
            return DisplayMode.Total_Hours;
        else if(display.equals(array[7]))
            return DisplayMode.Total_Minutes;
        else if(display.equals(array[8]))
            return DisplayMode.Total_Seconds;
        else if(display.equals(array[9]))
            return DisplayMode.Total_Heartbeats;
        else if(display.equals(array[10]))
            return DisplayMode.Total_Breaths;
        else if(display.equals(array[11]))
            return DisplayMode.Since;

        // Fallback for values saved as plain English names
        else if(display.equals("Summary"))
            return DisplayMode.Summary;
        else if(display.equals("Just show me the date"))
            return DisplayMode.Since;
        else if(display.equals("Total Seconds"))
            return DisplayMode.Total_Seconds;
        else if(display.equals("Total Minutes"))
            return DisplayMode.Total_Minutes;
        else if(display.equals("Total Hours"))
            return DisplayMode.Total_Hours;
        else if(display.equals("Total Days"))
            return DisplayMode.Total_Days;
        else if(display.equals("Whole Days"))
            return DisplayMode.Whole_Days;
        else if(display.equals("Total Months"))
            return DisplayMode.Total_Months;
        else if(display.equals("Total Years"))
            return DisplayMode.Total_Years;
        else if(display.equals("Total Weeks"))
            return DisplayMode.Total_Weeks;
        else if(display.equals("Total Heartbeats"))
            return DisplayMode.Total_Heartbeats;
        else if(display.equals("Total Breaths"))
            return DisplayMode.Total_Breaths;

        else
            return DisplayMode.Summary;
    }
}
