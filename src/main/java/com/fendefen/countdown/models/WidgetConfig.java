package com.fendefen.countdown.models;

/**
 * The settings of one home-screen widget. background, darkness and textSize are indexes into
 * widget_backgrounds, widget_darkness and widget_scale.
 */
public class WidgetConfig {
    public int widgetId;
    public String addictionId;
    public int textSize;
    public int darkness;
    public int background;
    public Enums.DisplayMode displayMode;
    public boolean showName;
}
