/*
 * Segmented control that restyles the superclass's segment buttons: each gets equal width, a fixed
 * 44dp height, 3dp side margins and its own background, and the selected one is raised above the
 * rest with elevation. The superclass is expected to fill buttons and items in matching order and
 * to call the overridden style method.
 */
package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSTextView;

public final class DMXDynaAISegmentedControl extends FMSSegmentedControl {

    public DMXDynaAISegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * After the superclass selects the segment, the chosen button gets 6dp of elevation and every
     * other button gets 0; selecting index 2 of four raises only the third button, and an index
     * outside the list raises none.
     */
    @Override
    public void setSelectedSegmentIndex (int index) {
        super.setSelectedSegmentIndex(index);
        for (int i = 0; i < buttons.size(); i++) {
            ((FMSTextView)buttons.get(i)).setElevation(i == index ? FMSDevice.dpToPx(getContext(), 6) : 0);

        }
    }

    @Override
    public final void updateSegmentStyles() {
        setBackgroundResource(R.drawable.dmxdynaaisegmentedcontrol_bg);
        // Reads items.get(i) for each button, so items needs at least as many entries as buttons,
        // each a CharSequence.
        for (int i = 0; i < buttons.size(); i++) {
            FMSTextView button = (FMSTextView) buttons.get(i);

            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A weight of 1 on every button with wrap-content width splits the spare row width
            // evenly among the segments.
            lp.weight = 1;
            lp.height = FMSDevice.dpToPx(getContext(), 44);
            lp.leftMargin = FMSDevice.dpToPx(getContext(), 3);
            lp.rightMargin = FMSDevice.dpToPx(getContext(), 3);

            button.setBackgroundResource(R.drawable.dmxdynaaisegmentedcontrol_fg);
            button.setLayoutParams(lp);
            button.setText((CharSequence) items.get(i));
            button.setTextSize(15);
            button.setAllCaps(false);
            // Ids run consecutively from a fixed base, one per segment position.
            button.setId(2131297245 + i);
            button.setEnabled(true);
            button.setPadding(2, 2, 2, 2);
            button.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            button.setTypeface(Typeface.SANS_SERIF);
            // The tag stores the segment position, and every button shares the same click
            // listener.
            button.setTag(i);
            button.setOnClickListener(onClickListener);
            button.setGravity(Gravity.CENTER);
        }
    }
}
