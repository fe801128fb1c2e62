package com.fendefen.countdown.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

/**
 * Screen backgrounds: an image darkened by a black filter.
 */
public class BackgroundHelper {
    /** Shows the drawable behind the screen, darkened by the opacity in percent (0 to 100). */
    public static void setBackground(Activity activity, int drawable, double opacity) {
        int alpha = (int) Math.round(opacity * 255 / 100);
        Drawable[] layers = {ContextCompat.getDrawable(activity, drawable), new ColorDrawable(Color.argb(alpha, 0, 0, 0))};
        activity.getWindow().setBackgroundDrawable(new LayerDrawable(layers));
    }
}
