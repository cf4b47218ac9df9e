/*
 * Finds every widget of the indicated-delivery calculator in one root view: the mode radio group,
 * the EDD picker and gestational-age wheels with their groups, the condition summary, two buttons
 * and the error text. Unlike the EDD calculators' holders, it does not extend the base holder and
 * keeps rootView itself.
 */
package com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator;

import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.zalnolin.acog.eddcalculator.controls.EDDNumericWheelAdapter;

import kankan.wheel.widget.WheelView;

public class IDCalcViewHolder {

    /**
     * Top of the weeks wheel; with days at 6, the largest age that can be entered is 300 days.
     */
    public static final int MAX_WEEKS = 42;

    public final View rootView;
    public final RadioGroup modeGroup;
    public final View eddGroup;
    public final DatePicker eddDatePicker;
    public final View gestationalAgeGroup;
    public final WheelView weeksWheel;
    public final WheelView daysWheel;
    public final TextView conditionsText;
    public final Button conditionsButton;
    public final Button calculateButton;
    public final TextView errorText;

    public IDCalcViewHolder(View rootView) {
        this.rootView = rootView;
        modeGroup = rootView.findViewById(R.id.id_calc_mode_group);
        eddGroup = rootView.findViewById(R.id.id_calc_edd_group);
        eddDatePicker = rootView.findViewById(R.id.id_calc_edd_date);
        gestationalAgeGroup = rootView.findViewById(R.id.id_calc_ga_group);
        weeksWheel = rootView.findViewById(R.id.id_calc_ga_weeks);
        daysWheel = rootView.findViewById(R.id.id_calc_ga_days);
        conditionsText = rootView.findViewById(R.id.id_calc_conditions_text);
        conditionsButton = rootView.findViewById(R.id.id_calc_conditions_button);
        calculateButton = rootView.findViewById(R.id.id_calc_button);
        errorText = rootView.findViewById(R.id.id_calc_error_text);
        // Both ranges start at 0, so getGestationalAge can read the item indexes as weeks and
        // days.
        weeksWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), 0, MAX_WEEKS, "weeks", 0));
        daysWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), 0, 6, "days", 1));
    }

    /** Gestational age today, in days. */
    public int getGestationalAge() {
        // Example: 37 weeks 0 days gives 259.
        return weeksWheel.getCurrentItem() * 7 + daysWheel.getCurrentItem();
    }
}
