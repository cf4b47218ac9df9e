package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field of the library's screens.
 */
public class FMSEditText extends AppCompatEditText {
    public FMSEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
