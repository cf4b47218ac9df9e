package com.zalnolin.acog.eddcalculator.ui.calculators;

/**
 * Model of an EDD calculator: reads its input from the view holder and computes the result.
 */
public interface CalcModel {

    /** Whether the entered input can be calculated (for example no date lies in the future). */
    boolean isInputValid();

    /** The result of the entered input, as shown on the screen. */
    String getResultText();
}
