/*
 * Stores whether the calculator has been opened before in private shared preferences, and builds
 * US-locale date formatters for the screens.
 */
package com.zalnolin.acog.indicateddeliveries.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UIUtility {

    private static final String PREFERENCES_NAME = "id_calculator";
    private static final String KEY_FIRST_OPEN = "id_calculator_first_open";

    public static boolean isIDCalculatorFirstOpen(Context context) {
        // True until setIDCalculatorFirstOpen runs, because the key is absent until then and the
        // default is true.
        return getPreferences(context).getBoolean(KEY_FIRST_OPEN, true);
    }

    public static void setIDCalculatorFirstOpen(Context context) {
        getPreferences(context).edit().putBoolean(KEY_FIRST_OPEN, false).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Dates as "Mar 5, 2027" */
    public static SimpleDateFormat getDateFormatterWithMonthLetters() {
        // Builds a new formatter on each call, since SimpleDateFormat isn't thread-safe; Locale.US
        // keeps English month abbreviations whatever the device language.
        return new SimpleDateFormat("MMM d, yyyy", Locale.US);
    }

    /** Dates as "Mar 5, 2027 14:30" */
    public static SimpleDateFormat getDateFormatterWithMonthLettersWithTime() {
        return new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US);
    }
}
