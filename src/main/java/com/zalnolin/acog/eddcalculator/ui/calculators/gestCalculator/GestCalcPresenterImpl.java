/*
 * Presenter for the EDD-based gestational calculator. It stores its mode at construction and, once
 * the base onCreate has run, makes the view show the inputs for that mode.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator;

import android.app.Activity;
import android.os.Bundle;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcPresenterImpl;

public class GestCalcPresenterImpl extends CalcPresenterImpl {

    private final GestCalcViewImpl gestView;
    private final int mode;

    public GestCalcPresenterImpl(GestCalcModelImpl model, GestCalcViewImpl view, int mode) {
        super(model, view);
        this.gestView = view;
        this.mode = mode;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        gestView.setMode(mode);
    }
}
