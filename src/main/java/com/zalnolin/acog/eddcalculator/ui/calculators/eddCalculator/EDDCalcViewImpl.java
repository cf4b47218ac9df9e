/*
 * Adds the dating-basis line to the base calculator view: it gets text and becomes visible after a
 * valid calculation, and is hidden again when the base view shows an error.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator;

import android.view.View;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewImpl;

public class EDDCalcViewImpl extends CalcViewImpl {

    private final EddCalcViewHolder eddViewHolder;

    public EDDCalcViewImpl(EddCalcViewHolder viewHolder) {
        super(viewHolder);
        eddViewHolder = viewHolder;
    }

    public void showDatingBasis(String basis) {
        eddViewHolder.basisText.setText(basis);
        eddViewHolder.basisText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError() {
        super.showError();
        // Keeps a basis from an earlier result from staying on screen beside the error.
        eddViewHolder.basisText.setVisibility(View.GONE);
    }
}
