package com.zalnolin.acog.eddcalculator.ui.calculators.artCalculator;

import android.content.Context;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcModel;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import java.util.Calendar;

/**
 * Due date from an embryo transfer (ACOG Committee Opinion 700): 266 days after the transfer less the
 * embryo age, so a day-5 embryo gives transfer + 261 days and a day-3 embryo transfer + 263 days.
 */
public class ArtCalcModelImpl implements CalcModel {

    /** Days from conception to the due date. */
    public static final int DAYS_FROM_CONCEPTION = 266;

    private final ArtCalcViewHolder viewHolder;
    private final Context context;

    public ArtCalcModelImpl(ArtCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.context = context;
    }

    public static Calendar calculateEdd(Calendar transferDate, int embryoAgeDays) {
        // Embryo age in days shortens the 266-day span: age 5 adds 261 days and age 3 adds 263.
        return UIUtility.addDays(transferDate, DAYS_FROM_CONCEPTION - embryoAgeDays);
    }

    /** The transfer cannot lie in the future. */
    public static boolean isValid(Calendar transferDate, Calendar today) {
        // Only the transfer date is checked. Embryo age is not part of validity.
        return !UIUtility.isInFuture(transferDate, today);
    }

    @Override
    public boolean isInputValid() {
        return isValid(UIUtility.getDate(viewHolder.transferDatePicker), UIUtility.today());
    }

    @Override
    public String getResultText() {
        // Does not validate the input itself. The presenter calls this only after isInputValid
        // returns true.
        Calendar edd = calculateEdd(UIUtility.getDate(viewHolder.transferDatePicker), viewHolder.getEmbryoAge());
        // Pregnancy length minus the days left until the due date. For example, with 100 days
        // left, the result is PREGNANCY_DAYS - 100.
        int gestationalAge = UIUtility.PREGNANCY_DAYS - UIUtility.daysBetween(UIUtility.today(), edd);
        return "Estimated due date: " + UIUtility.formatDate(edd)
                + "\nGestational age today: " + UIUtility.formatGestationalAge(gestationalAge);
    }
}
