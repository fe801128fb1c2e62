package com.fendefen.countdown.utils;

import com.fendefen.countdown.R;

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
}
