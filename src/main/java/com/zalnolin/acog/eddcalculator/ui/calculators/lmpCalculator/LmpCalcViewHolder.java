/*
 * Holds the single LMP date picker of the LMP calculator, found once in the root view that is also
 * passed to the base holder.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.lmpCalculator;

import android.view.View;
import android.widget.DatePicker;

import com.syvirex.dmp.R;
import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewHolder;

public class LmpCalcViewHolder extends CalcViewHolder {

    public final DatePicker lmpDatePicker;

    public LmpCalcViewHolder(View rootView) {
        super(rootView);
        lmpDatePicker = rootView.findViewById(R.id.edd_lmp_date);
    }
}
