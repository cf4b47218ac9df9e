package com.zalnolin.acog.eddcalculator.ui.calculators;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvirex.dmp.R;

/**
 * The views every EDD calculator layout has: the calculate button, the result and the error message.
 */
public class CalcViewHolder {

    public final View rootView;
    public final Button calculateButton;
    public final TextView resultText;
    public final TextView errorText;

    public CalcViewHolder(View rootView) {
        this.rootView = rootView;
        // All three ids must exist in every calculator layout. Otherwise the field is null and the
        // first call through CalcViewImpl fails.
        calculateButton = rootView.findViewById(R.id.edd_calc_button);
        resultText = rootView.findViewById(R.id.edd_result_text);
        errorText = rootView.findViewById(R.id.edd_error_text);
    }
}
