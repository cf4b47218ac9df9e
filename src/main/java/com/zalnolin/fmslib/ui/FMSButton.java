package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button of the library's screens; its text is shown as written, not in capitals.
 */
public class FMSButton extends AppCompatButton {
    public FMSButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
    }
}
