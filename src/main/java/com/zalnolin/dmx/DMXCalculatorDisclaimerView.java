/*
 * After its children are inflated, looks up the current foreground activity. If there is one, it
 * shows itself and makes the learn-more text open a DMXClickListener built with that activity and
 * code 2. With no foreground activity, visibility stays as the layout set it and the text gets no
 * click listener.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMXCalculatorDisclaimerView extends LinearLayout {
    public DMXCalculatorDisclaimerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        FMSActivity activity = FMSActivity.foregroundActivity();

        if (activity != null) {
            setVisibility(View.VISIBLE);

            // This lookup works only here, after inflation has finished; in the constructor the
            // children do not exist yet.
            FMSTextView disclaimerLearnMore = findViewById(R.id.dmxCalculatorDisclaimerLearnMore);

            disclaimerLearnMore.setOnClickListener(new DMXClickListener(activity, 2));
        }
    }
}
