/*
 * Drives the shared calculator views of a CalcViewHolder: it sets the button listener and switches
 * between the result and error texts, hiding one whenever it shows the other, so only one of them
 * is visible after each calculation.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators;

import android.view.View;

public class CalcViewImpl {

    protected final CalcViewHolder viewHolder;

    public CalcViewImpl(CalcViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void setOnCalculateListener(View.OnClickListener listener) {
        viewHolder.calculateButton.setOnClickListener(listener);
    }

    public void showResult(String result) {
        viewHolder.errorText.setVisibility(View.GONE);
        viewHolder.resultText.setText(result);
        viewHolder.resultText.setVisibility(View.VISIBLE);
    }

    /** Shows the layout's message for input that cannot be calculated. */
    public void showError() {
        viewHolder.resultText.setVisibility(View.GONE);
        viewHolder.errorText.setVisibility(View.VISIBLE);
    }
}
