/*
 * Finds the ultrasound calculator's scan date picker and its weeks and days wheels, and sets the
 * wheels' number ranges so getGestationalAge can turn the selection into days.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.ultraCalculator;

import android.view.View;
import android.widget.DatePicker;

import com.syvirex.dmp.R;
import com.zalnolin.acog.eddcalculator.controls.EDDNumericWheelAdapter;
import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewHolder;

import kankan.wheel.widget.WheelView;

public class UltraCalcViewHolder extends CalcViewHolder {

    /**
     * Highest week on the wheel; 42 weeks 6 days, or 300 days, is the largest age that can be
     * entered.
     */
    public static final int MAX_WEEKS = 42;

    public final DatePicker ultrasoundDatePicker;
    public final WheelView weeksWheel;
    public final WheelView daysWheel;

    public UltraCalcViewHolder(View rootView) {
        super(rootView);
        ultrasoundDatePicker = rootView.findViewById(R.id.edd_ultra_date);
        weeksWheel = rootView.findViewById(R.id.edd_ultra_weeks);
        daysWheel = rootView.findViewById(R.id.edd_ultra_days);
        weeksWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), 0, MAX_WEEKS, "weeks", 0));
        daysWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), 0, 6, "days", 1));
    }

    /** Gestational age measured by the ultrasound, in days. */
    public int getGestationalAge() {
        // Example: 8 weeks 2 days reads as 58 days.
        return weeksWheel.getCurrentItem() * 7 + daysWheel.getCurrentItem();
    }
}
