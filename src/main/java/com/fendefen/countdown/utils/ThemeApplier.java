package com.fendefen.countdown.utils;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.fendefen.countdown.R;

import java.util.Arrays;
import java.util.List;

/**
 * Sets the colour theme chosen in Settings ("ColorThemeID") on a screen before its views are
 * inflated.
 */
public class ThemeApplier {
    /** A colour theme: its id, the name Settings shows, its style and its main colour. */
    public static class Theme {
        public final int id;
        public final String name;
        public final int style;
        public final int color;

        Theme(int id, String name, int style, int color) {
            this.id = id;
            this.name = name;
            this.style = style;
            this.color = color;
        }
    }

    private static final List<Theme> THEMES = Arrays.asList(
            new Theme(0, "Purple", R.style.AppTheme, 0xFF6200EE),
            new Theme(1, "Blue", R.style.AppTheme_Blue, 0xFF1565C0),
            new Theme(2, "Green", R.style.AppTheme_Green, 0xFF2E7D32));

    public static List<Theme> getThemes() {
        return THEMES;
    }

    public static void applyTheme(Activity activity) {
        int id = PreferenceManager.getDefaultSharedPreferences(activity).getInt("ColorThemeID", 0);
        activity.setTheme(THEMES.get(id < THEMES.size() ? id : 0).style);
    }
}
