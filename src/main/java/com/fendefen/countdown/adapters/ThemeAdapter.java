/*
 * Builds one TextView row per theme, reusing a recycled row when one is given, paints it with the
 * theme's name and colour, and wires its click back to the PreferencesActivity that hosts the
 * list.
 */
package com.fendefen.countdown.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendefen.countdown.PreferencesActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.utils.ThemeApplier;

import java.util.List;

/**
 * A row per colour theme, in its colour; a tap applies the theme.
 */
public class ThemeAdapter extends ArrayAdapter<ThemeApplier.Theme> {
    public ThemeAdapter(Context context, int resource, List<ThemeApplier.Theme> themes) {
        super(context, resource, themes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; otherwise row_theme is inflated, and its root view
        // must be a TextView for this cast to succeed.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_theme, parent, false));
        ThemeApplier.Theme theme = getItem(position);
        row.setText(theme.name);
        row.setBackgroundColor(theme.color);
        // The adapter's context must be a PreferencesActivity, or a tap throws ClassCastException.
        // The listener is set again on every bind, so a recycled row applies its current theme
        // rather than the theme it showed before.
        row.setOnClickListener(v -> ((PreferencesActivity) getContext()).applyColorTheme(theme.id));
        return row;
    }
}
