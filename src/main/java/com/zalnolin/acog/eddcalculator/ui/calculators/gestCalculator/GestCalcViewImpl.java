package com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator;

import android.view.View;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewImpl;

public class GestCalcViewImpl extends CalcViewImpl {

    private final GestCalcViewHolder gestViewHolder;

    public GestCalcViewImpl(GestCalcViewHolder viewHolder) {
        super(viewHolder);
        gestViewHolder = viewHolder;
    }

    /** Shows the date input for the gestational age on a date, the wheels for the date at an age. */
    public void setMode(int mode) {
        // Any mode other than MODE_AGE_ON_DATE shows the wheels, so unknown values behave as
        // MODE_DATE_AT_AGE.
        boolean ageOnDate = mode == GestCalcViewHolder.MODE_AGE_ON_DATE;
        gestViewHolder.targetDateGroup.setVisibility(ageOnDate ? View.VISIBLE : View.GONE);
        gestViewHolder.gestationalAgeGroup.setVisibility(ageOnDate ? View.GONE : View.VISIBLE);
    }
}
