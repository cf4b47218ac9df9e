/*
 * Table view cell for a calculator search result that hides its detail text and disclosure
 * indicator and keeps a reference to its progress bar.
 */
package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTableViewCell;

public class MCCalculatorSearchResultListItem extends FMSTableViewCell {
    public ProgressBar progressBar;

    public MCCalculatorSearchResultListItem (Context context, AttributeSet attrs) {
        super(context, attrs);

        // The lookup happens right after the superclass constructor, so it finds the progress view
        // only if that constructor has already added it.
        progressBar = (ProgressBar) this.findViewById(R.id.progress);
        this.getDetailTextView().setVisibility(View.GONE);

        this.setDisclosureIndicatorVisible(false);
    }

}
