/*
 * Dates a pregnancy by ultrasound: the EDD is the scan date plus the days the measured age still
 * needs to reach 280. Today's age is the measured age plus the days since the scan. The combined
 * calculator reuses the static calculateEdd when it redates a pregnancy.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.ultraCalculator;

import android.content.Context;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcModel;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import java.util.Calendar;

/**
 * Due date from an ultrasound: the date on which the measured gestational age reaches 40 weeks.
 */
public class UltraCalcModelImpl implements CalcModel {

    private final UltraCalcViewHolder viewHolder;
    private final Context context;

    public UltraCalcModelImpl(UltraCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.context = context;
    }

    public static Calendar calculateEdd(Calendar ultrasoundDate, int gestationalAgeDays) {
        // Example: a scan showing 10 weeks 0 days (70 days) gives the scan date plus 210 days; an
        // age above 280 puts the EDD before the scan.
        return UIUtility.addDays(ultrasoundDate, UIUtility.PREGNANCY_DAYS - gestationalAgeDays);
    }

    /** The ultrasound cannot lie in the future. */
    public static boolean isValid(Calendar ultrasoundDate, Calendar today) {
        return !UIUtility.isInFuture(ultrasoundDate, today);
    }

    @Override
    public boolean isInputValid() {
        return isValid(UIUtility.getDate(viewHolder.ultrasoundDatePicker), UIUtility.today());
    }

    @Override
    public String getResultText() {
        Calendar ultrasoundDate = UIUtility.getDate(viewHolder.ultrasoundDatePicker);
        int gestationalAge = viewHolder.getGestationalAge();
        Calendar edd = calculateEdd(ultrasoundDate, gestationalAge);
        return "Estimated due date: " + UIUtility.formatDate(edd)
                + "\nGestational age today: " + UIUtility.formatGestationalAge(
                gestationalAge + UIUtility.daysBetween(ultrasoundDate, UIUtility.today()));
    }
}
