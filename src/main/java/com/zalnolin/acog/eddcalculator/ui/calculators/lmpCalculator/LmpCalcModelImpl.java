/*
 * Dates a pregnancy from the LMP alone: the EDD is the LMP plus 280 days, and today's gestational
 * age is the days elapsed since the LMP. The static methods hold the arithmetic so the combined
 * calculator can reuse calculateEdd. The instance methods read the picker and pass today's date.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.lmpCalculator;

import android.content.Context;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcModel;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import java.util.Calendar;

/**
 * Due date from the first day of the last menstrual period: LMP + 280 days.
 */
public class LmpCalcModelImpl implements CalcModel {

    private final LmpCalcViewHolder viewHolder;
    private final Context context;

    public LmpCalcModelImpl(LmpCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.context = context;
    }

    public static Calendar calculateEdd(Calendar lmp) {
        // Example: an LMP of January 1 in a non-leap year gives October 8.
        return UIUtility.addDays(lmp, UIUtility.PREGNANCY_DAYS);
    }

    /** The last menstrual period cannot lie in the future. */
    public static boolean isValid(Calendar lmp, Calendar today) {
        // An LMP equal to today passes, since only a positive day gap counts as future.
        return !UIUtility.isInFuture(lmp, today);
    }

    @Override
    public boolean isInputValid() {
        return isValid(UIUtility.getDate(viewHolder.lmpDatePicker), UIUtility.today());
    }

    @Override
    public String getResultText() {
        Calendar lmp = UIUtility.getDate(viewHolder.lmpDatePicker);
        return "Estimated due date: " + UIUtility.formatDate(calculateEdd(lmp))
                + "\nGestational age today: " + UIUtility.formatGestationalAge(UIUtility.daysBetween(lmp, UIUtility.today()));
    }
}
