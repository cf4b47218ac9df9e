/*
 * List row for one key section of a document that pairs a text view with the anchor string the
 * section points to.
 */
package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

public class MCDocumentKeySectionsListItem extends RelativeLayout {
    /**
     * The constructor sets neither field, so getAnchor and getTextView return null until each
     * field is assigned.
     */
    public String anchor;
    public FMSTextView textView;

    public MCDocumentKeySectionsListItem (Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FMSTextView getTextView () {
        return textView;
    }

    public void setAnchor (String anchor) {
        this.anchor = anchor;
    }

    public String getAnchor () {
        return anchor;
    }

}
