/*
 * Links a CalcModel to a CalcViewImpl. onCreate hooks the calculate button to calculate, which has
 * the model validate the input and then shows either the result text or the error. onDestroy
 * clears the button listener.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators;

import android.app.Activity;
import android.os.Bundle;

public class CalcPresenterImpl {

    protected final CalcModel model;
    protected final CalcViewImpl view;

    public CalcPresenterImpl(CalcModel model, CalcViewImpl view) {
        this.model = model;
        this.view = view;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        view.setOnCalculateListener(v -> calculate());
    }

    protected void calculate() {
        if (model.isInputValid()) {
            view.showResult(model.getResultText());
        } else {
            view.showError();
        }
    }

    public void onDestroy() {
        view.setOnCalculateListener(null);
    }
}
