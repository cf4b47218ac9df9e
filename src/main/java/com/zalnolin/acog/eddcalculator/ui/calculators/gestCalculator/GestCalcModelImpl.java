/*
 * Runs one of two calculations on a known EDD, picked by the view holder's mode: the gestational
 * age on a chosen date, or the calendar date at a chosen age. Both treat the EDD as day 280 of
 * pregnancy, so the EDD minus 280 days is day 0. Validation applies only to the date mode; any
 * other mode is accepted as it stands.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator;

import android.content.Context;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcModel;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import java.util.Calendar;

/**
 * Gestational age on a date, or the date at a gestational age, for a known EDD (40 weeks 0 days).
 */
public class GestCalcModelImpl implements CalcModel {

    private final GestCalcViewHolder viewHolder;
    private final Context context;

    public GestCalcModelImpl(GestCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.context = context;
    }

    /**
     * Counts back from the EDD: a date 30 days before the EDD gives 280 - 30 = 250 days (35 weeks
     * 5 days), and dates after the EDD give more than 280.
     */
    public static int gestationalAgeOnDate(Calendar edd, Calendar date) {
        return UIUtility.PREGNANCY_DAYS - UIUtility.daysBetween(date, edd);
    }

    public static Calendar dateAtGestationalAge(Calendar edd, int gestationalAgeDays) {
        // Inverse of gestationalAgeOnDate: an age of 266 days lands 14 days before the EDD.
        return UIUtility.addDays(edd, gestationalAgeDays - UIUtility.PREGNANCY_DAYS);
    }

    /** A date before the pregnancy's start (its LMP) has no gestational age. */
    public static boolean isValid(Calendar edd, Calendar date) {
        return gestationalAgeOnDate(edd, date) >= 0;
    }

    @Override
    public boolean isInputValid() {
        if (viewHolder.mode == GestCalcViewHolder.MODE_AGE_ON_DATE) {
            return isValid(UIUtility.getDate(viewHolder.eddDatePicker), UIUtility.getDate(viewHolder.targetDatePicker));
        }
        return true;
    }

    @Override
    public String getResultText() {
        Calendar edd = UIUtility.getDate(viewHolder.eddDatePicker);
        if (viewHolder.mode == GestCalcViewHolder.MODE_AGE_ON_DATE) {
            Calendar date = UIUtility.getDate(viewHolder.targetDatePicker);
            return "Gestational age on " + UIUtility.formatDate(date) + ": "
                    + UIUtility.formatGestationalAge(gestationalAgeOnDate(edd, date));
        }
        int gestationalAge = viewHolder.getGestationalAge();
        return "Date at " + UIUtility.formatGestationalAge(gestationalAge) + ": "
                + UIUtility.formatDate(dateAtGestationalAge(edd, gestationalAge));
    }
}
