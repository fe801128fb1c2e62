/*
 * Plain constants; a sender and its receiver must use the same entry, so changing a value changes
 * both sides at once.
 */
package com.fendefen.countdown.models;

/**
 * Request and result codes, intent extras and notification actions shared by the screens.
 */
public class ResultCodes {
    public static final int PICK_IMAGE = 101;

    public static final int NEW_ADDICTION = 11;
    public static final int EDITED_ADDICTION = 12;
    public static final int DISPLAY_DONE = 13;
    public static final int REORDERED = 14;
    public static final int THEME_CHANGED = 15;
    public static final int RESULT_SHOW_PREMIUM = 16;
    public static final int RESULT_RESTORED = 17;

    /**
     * The extra whose value is one of the three action strings below.
     */
    public static final String EXTRA_ACTION = "com.fendefen.countdown.action";
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_MOTIVATION = "motivation";
    public static final String EXTRA_CATEGORY_ID = "categoryID";
    public static final String EXTRA_LAST_SHARED = "lastShared";
    public static final String EXTRA_MESSAGE = "message";
    public static final String LAST_SHARED_SUFFIX = "_lastShared";

    public static final int REQUEST_CODE = 4711;
    public static final int MOTIVATION_HOUR = 9;
}
