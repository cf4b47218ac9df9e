/*
 * A frame view that inflates one history-row layout and shows a title in its text view.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public final class DMXDynaAIHistoryItem extends FrameLayout {
    public final FMSTextView textView;

    public DMXDynaAIHistoryItem(Context context) {
        // There is only a Context constructor, so rows are built in code; XML inflation would need
        // a two-argument constructor.
        super(context, null, 0, 0);
        View.inflate(context, R.layout.dmx_dyna_ai_history_item, this);

        textView = findViewById(R.id.textView);
    }

    public FMSTextView getTextView() {
        return textView;
    }

    public void setTitle (@NonNull String title) {
        textView.setText(title);
    }
}
