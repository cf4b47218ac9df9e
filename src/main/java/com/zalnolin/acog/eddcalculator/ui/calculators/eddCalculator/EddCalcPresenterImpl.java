/*
 * Runs the base calculation. Then, only when the model reports valid input, it asks the model
 * which dating (LMP or ultrasound) applies and has the view show that explanation.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator;

import com.zalnolin.acog.eddcalculator.ui.calculators.CalcPresenterImpl;

public class EddCalcPresenterImpl extends CalcPresenterImpl {

    private final EddCalcModelImpl eddModel;
    private final EDDCalcViewImpl eddView;

    public EddCalcPresenterImpl(EddCalcModelImpl model, EDDCalcViewImpl view) {
        super(model, view);
        eddModel = model;
        eddView = view;
    }

    @Override
    protected void calculate() {
        super.calculate();
        if (eddModel.isInputValid()) {
            eddView.showDatingBasis(eddModel.getDatingBasisText());
        }
    }
}
