/*
 * An ImageView with no behavior of its own; implementing FMSBarButtonItemTintIgnoringView lets
 * code that checks for that interface treat it as a bar button image.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnolin.fmslib.ui.FMSBarButtonItemTintIgnoringView;

public class DMXBarButtonItemImageView extends ImageView implements FMSBarButtonItemTintIgnoringView {
    public DMXBarButtonItemImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
