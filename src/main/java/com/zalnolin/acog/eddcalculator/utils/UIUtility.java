/*
 * Provides static helpers shared by the calculators: capping content width on wide screens, a
 * stored first-open flag, and whole-day date arithmetic. Dates are Calendars at local midnight
 * built by newDate, either from a picker through getDate or from the clock through today. Because
 * of that, addDays, daysBetween and isInFuture compare calendar days rather than times. Formatting
 * uses US English month names.
 */
package com.zalnolin.acog.eddcalculator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UIUtility {

    /** The calculators of the EDD home screen. */
    public enum Calculators {
        LMP, ART, ULTRA, GEST_DAY, DAY_GEST, EDD
    }

    /** Days from the first day of the last menstrual period to the due date (40 weeks). */
    public static final int PREGNANCY_DAYS = 280;

    /** Widest the calculator content gets on large screens, in dp. */
    private static final int MAX_CONTENT_WIDTH_DP = 600;

    /**
     * Preferences file and key of the first-open flag; while the key is absent, the flag reads
     * true.
     */
    private static final String PREFERENCES_NAME = "edd_calculator";
    private static final String KEY_FIRST_OPEN = "edd_calculator_first_open";

    public static void makeProperContentWidth(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts 600 dp to pixels; for example, density 2.0 gives 1200 px, so a screen 1080 px
        // wide keeps its layout width.
        int maxWidth = (int) (MAX_CONTENT_WIDTH_DP * metrics.density);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && metrics.widthPixels > maxWidth) {
            params.width = maxWidth;
            view.setLayoutParams(params);
        }
    }

    public static boolean isEddCalculatorFirstOpen(Context context) {
        return getPreferences(context).getBoolean(KEY_FIRST_OPEN, true);
    }

    public static void setEddCalculatorFirstOpen(Context context) {
        getPreferences(context).edit().putBoolean(KEY_FIRST_OPEN, false).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /*
     * Date helpers
     */

    /** The date (at midnight) shown by a date picker. */
    public static Calendar getDate(DatePicker picker) {
        return newDate(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }

    public static Calendar newDate(int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        // Clearing first zeroes hour, minute and millisecond, so the result sits at midnight; the
        // month is zero-based, as DatePicker reports it.
        date.clear();
        date.set(year, month, dayOfMonth);
        return date;
    }

    public static Calendar today() {
        Calendar now = Calendar.getInstance();
        return newDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    public static Calendar addDays(Calendar date, int days) {
        // Works on a clone so the caller's date is left unchanged; adding to DAY_OF_MONTH carries
        // over into months and years.
        Calendar result = (Calendar) date.clone();
        result.add(Calendar.DAY_OF_MONTH, days);
        return result;
    }

    /** Whole days from one date to another (negative when 'to' is earlier). */
    public static int daysBetween(Calendar from, Calendar to) {
        // Adding the zone and daylight offsets turns each instant into local wall-clock millis, so
        // a span that crosses a daylight change still divides into whole days instead of falling
        // an hour short.
        long fromUtc = from.getTimeInMillis() + from.get(Calendar.ZONE_OFFSET) + from.get(Calendar.DST_OFFSET);
        long toUtc = to.getTimeInMillis() + to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET);
        // floorDiv rounds toward negative infinity, so a partial negative day counts as -1, not 0.
        return (int) Math.floorDiv(toUtc - fromUtc, TimeUnit.DAYS.toMillis(1));
    }

    public static boolean isInFuture(Calendar date, Calendar today) {
        // Only a date strictly after today counts; today itself is not in the future.
        return daysBetween(today, date) > 0;
    }

    public static String formatDate(Calendar date) {
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date.getTime());
    }

    /** Gestational age as "W weeks D days". */
    public static String formatGestationalAge(int days) {
        int weeks = days / 7;
        int rest = days % 7;
        return weeks + (weeks == 1 ? " week " : " weeks ") + rest + (rest == 1 ? " day" : " days");
    }
}
