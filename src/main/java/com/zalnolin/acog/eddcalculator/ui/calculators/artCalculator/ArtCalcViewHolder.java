/*
 * Adds the transfer date picker and the embryo age wheel to the common calculator views, and fills
 * the wheel with an EDDNumericWheelAdapter spanning MIN_EMBRYO_AGE to MAX_EMBRYO_AGE.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.artCalculator;

import android.view.View;
import android.widget.DatePicker;

import com.syvirex.dmp.R;
import com.zalnolin.acog.eddcalculator.controls.EDDNumericWheelAdapter;
import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewHolder;

import kankan.wheel.widget.WheelView;

public class ArtCalcViewHolder extends CalcViewHolder {

    /** Embryo ages at transfer offered by the wheel, in days. */
    public static final int MIN_EMBRYO_AGE = 3;
    public static final int MAX_EMBRYO_AGE = 5;

    public final DatePicker transferDatePicker;
    public final WheelView embryoAgeWheel;

    public ArtCalcViewHolder(View rootView) {
        super(rootView);
        transferDatePicker = rootView.findViewById(R.id.edd_art_transfer_date);
        embryoAgeWheel = rootView.findViewById(R.id.edd_art_embryo_age);
        embryoAgeWheel.setViewAdapter(new EDDNumericWheelAdapter(rootView.getContext(), MIN_EMBRYO_AGE, MAX_EMBRYO_AGE, "days", 2));
    }

    public int getEmbryoAge() {
        // Wheel positions count up from MIN_EMBRYO_AGE, so item 0 is 3 days and item 2 is 5 days;
        // changing the range means keeping both constants and the adapter in step.
        return MIN_EMBRYO_AGE + embryoAgeWheel.getCurrentItem();
    }
}
