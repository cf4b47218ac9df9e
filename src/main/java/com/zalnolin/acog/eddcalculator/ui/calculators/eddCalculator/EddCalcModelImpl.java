package com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator;

import android.content.Context;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcModel;
import com.zalnolin.acog.eddcalculator.ui.calculators.lmpCalculator.LmpCalcModelImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.ultraCalculator.UltraCalcModelImpl;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import java.util.Calendar;

/**
 * The final EDD from the last menstrual period and an ultrasound (ACOG Committee Opinion 700): the LMP
 * dating stands unless the ultrasound dating differs from it by more than the limit for the gestational
 * age (by LMP) at which the ultrasound was done; then the pregnancy is redated by the ultrasound.
 */
public class EddCalcModelImpl implements CalcModel {

    private final EddCalcViewHolder viewHolder;
    private final Context context;

    public EddCalcModelImpl(EddCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.context = context;
    }

    /** Largest discrepancy, in days, that keeps the LMP dating for an ultrasound at this gestational age. */
    public static int redatingThreshold(int gestationalAgeDays) {
        if (gestationalAgeDays < 9 * 7) {
            return 5;       // up to 8 6/7 weeks
        } else if (gestationalAgeDays < 16 * 7) {
            return 7;       // 9 0/7 to 15 6/7 weeks
        } else if (gestationalAgeDays < 22 * 7) {
            return 10;      // 16 0/7 to 21 6/7 weeks
        } else if (gestationalAgeDays < 28 * 7) {
            return 14;      // 22 0/7 to 27 6/7 weeks
        }
        return 21;          // 28 0/7 weeks and beyond
    }

    public static boolean isRedatedByUltrasound(Calendar lmp, Calendar ultrasoundDate, int ultrasoundAgeDays) {
        int ageByLmp = UIUtility.daysBetween(lmp, ultrasoundDate);
        int discrepancy = Math.abs(ageByLmp - ultrasoundAgeDays);
        // A discrepancy equal to the threshold keeps the LMP dating. Example: LMP age 70 days,
        // ultrasound 62 days: 8 > 7, so the pregnancy is redated.
        return discrepancy > redatingThreshold(ageByLmp);
    }

    public static Calendar calculateEdd(Calendar lmp, Calendar ultrasoundDate, int ultrasoundAgeDays) {
        if (isRedatedByUltrasound(lmp, ultrasoundDate, ultrasoundAgeDays)) {
            return UltraCalcModelImpl.calculateEdd(ultrasoundDate, ultrasoundAgeDays);
        }
        return LmpCalcModelImpl.calculateEdd(lmp);
    }

    /** Neither date can lie in the future, and the ultrasound cannot come before the LMP. */
    public static boolean isValid(Calendar lmp, Calendar ultrasoundDate, Calendar today) {
        return !UIUtility.isInFuture(lmp, today) && !UIUtility.isInFuture(ultrasoundDate, today)
                && UIUtility.daysBetween(lmp, ultrasoundDate) >= 0;
    }

    @Override
    public boolean isInputValid() {
        return isValid(UIUtility.getDate(viewHolder.lmpDatePicker), UIUtility.getDate(viewHolder.ultrasoundDatePicker),
                UIUtility.today());
    }

    @Override
    public String getResultText() {
        Calendar edd = calculateEdd(UIUtility.getDate(viewHolder.lmpDatePicker),
                UIUtility.getDate(viewHolder.ultrasoundDatePicker), viewHolder.getGestationalAge());
        // Gestational age today follows whichever EDD was chosen: 280 minus the days left until
        // it. Example: EDD 100 days ahead gives 180 days, 25 weeks 5 days. A past EDD gives more
        // than 280.
        int gestationalAge = UIUtility.PREGNANCY_DAYS - UIUtility.daysBetween(UIUtility.today(), edd);
        return "Estimated due date: " + UIUtility.formatDate(edd)
                + "\nGestational age today: " + UIUtility.formatGestationalAge(gestationalAge);
    }

    public String getDatingBasisText() {
        Calendar lmp = UIUtility.getDate(viewHolder.lmpDatePicker);
        Calendar ultrasoundDate = UIUtility.getDate(viewHolder.ultrasoundDatePicker);
        // Computed from the same LMP age that isRedatedByUltrasound uses, so the number in the
        // text matches the decision.
        int threshold = redatingThreshold(UIUtility.daysBetween(lmp, ultrasoundDate));
        if (isRedatedByUltrasound(lmp, ultrasoundDate, viewHolder.getGestationalAge())) {
            return "Dated by ultrasound: it differs from the LMP dating by more than " + threshold + " days.";
        }
        return "Dated by LMP: the ultrasound agrees within " + threshold + " days.";
    }
}
