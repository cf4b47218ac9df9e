/*
 * Finds the inputs of the gestational calculator: an EDD picker plus either a target-date group or
 * a group of weeks and days wheels. The mode passed in is stored here so the model can tell which
 * inputs to read. This holder does not change visibility itself; the view does that.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator;

import android.view.View;
import android.widget.DatePicker;

import com.syvirex.dmp.R;
import com.zalnolin.acog.eddcalculator.controls.EDDNumericWheelAdapter;
import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewHolder;

import kankan.wheel.widget.WheelView;

public class GestCalcViewHolder extends CalcViewHolder {

    /** Gestational age on a date: the EDD and a date are entered. */
    public static final int MODE_AGE_ON_DATE = 0;
    /** Date at a gestational age: the EDD and a gestational age are entered. */
    public static final int MODE_DATE_AT_AGE = 1;

    public static final int MAX_WEEKS = 42;

    /**
     * Fixed for this holder's life and compared only against MODE_AGE_ON_DATE, so any other value
     * behaves as MODE_DATE_AT_AGE.
     */
    public final int mode;
    public final DatePicker eddDatePicker;
    public final View targetDateGroup;
    public final DatePicker targetDatePicker;
    public final View gestationalAgeGroup;
    public final WheelView weeksWheel;
    public final WheelView daysWheel;

    public GestCalcViewHolder(View rootView, int mode) {
        super(rootView);
        this.mode = mode;
        eddDatePicker = rootView.findViewById(R.id.edd_gest_edd_date);
        targetDateGroup = rootView.findViewById(R.id.edd_gest_date_group);
        targetDatePicker = rootView.findViewById(R.id.edd_gest_target_date);
        gestationalAgeGroup = rootView.findViewById(R.id.edd_gest_age_group);
        weeksWheel = rootView.findViewById(R.id.edd_gest_weeks);
        daysWheel = rootView.findViewById(R.id.edd_gest_days);
        // Same ranges as the other calculators, 0 to 42 weeks and 0 to 6 days, which gives at most
        // 300 days.
        weeksWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), 0, MAX_WEEKS, "weeks", 0));
        daysWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), 0, 6, "days", 1));
    }

    public int getGestationalAge() {
        // Weeks times 7 plus days; for example, 39 weeks 4 days gives 277.
        return weeksWheel.getCurrentItem() * 7 + daysWheel.getCurrentItem();
    }
}
