/*
 * A settings row that inflates a fixed layout holding a main text, detail text, tertiary text and
 * a radio button, and fills the three texts from XML attributes when created. Each text view is
 * hidden when its text is empty, and a tap anywhere on the row checks the radio button. Unchecking
 * other rows is left to whatever listens on the button, such as DMXSettingsRadioGroup.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMXSettingsRadioCell extends LinearLayout {

    public final FMSTextView detailTextView;
    public final RadioButton radioButton;
    public final FMSTextView textView;
    public final FMSTextView tertiaryTextView;

    public DMXSettingsRadioCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0, 0);

        // Inflating with this as the root attaches the layout's views directly to this cell, so
        // the findViewById calls below can find them.
        inflate(context, R.layout.dmx_settings_radio_cell, this);

        textView = findViewById(R.id.textView);
        detailTextView = findViewById(R.id.detailTextView);
        tertiaryTextView = findViewById(R.id.tertiaryTextView);
        radioButton = findViewById(R.id.radioButton);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DMXSettingsRadioCell, 0, 0);
        try {
            // Styleable indices: 0 = detail text, 1 = tertiary text, 2 = text
            this.setText(attributes.getString(2));
            this.setDetailText(attributes.getString(0));
            this.setTertiaryText(attributes.getString(1));
        } finally {
            // Recycling in finally returns the TypedArray even if a setter throws.
            attributes.recycle();
        }

        // This only ever checks the button, so tapping a selected row again changes nothing.
        // Unchecking is never done here.
        this.setOnClickListener(v -> radioButton.setChecked(true));
    }

    /**
     * A null or empty text sets the view to GONE rather than INVISIBLE, so the row takes no space
     * for it. This is why a cell built with null attributes shows only the texts later set on it.
     */
    public static void setTextInView(String text, FMSTextView view) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }

    public FMSTextView getDetailTextView() {
        return detailTextView;
    }

    public RadioButton getRadioButton() {
        return radioButton;
    }

    public FMSTextView getTertiaryTextView() {
        return tertiaryTextView;
    }

    public FMSTextView getTextView() {
        return textView;
    }

    public void setDetailText(String text) {
        setTextInView(text, detailTextView);
    }

    public void setTertiaryText(String text) {
        setTextInView(text, tertiaryTextView);
    }

    public void setText(String text) {
        setTextInView(text, textView);
    }

}
