/*
 * A table row that inflates a fixed layout holding a title, detail text, a disclosure indicator
 * and a separator, and keeps references to them. It fills both texts from XML attributes. The text
 * setters hide a label whose text is null or empty, so a missing attribute collapses its view. The
 * indicator and separator switch between visible and gone.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;


public class FMSTableViewCell extends LinearLayout {

    public final FMSTextView textView;
    public final FMSTextView detailTextView;

    public final ImageView disclosureIndicator;

    public final View separator;

    public FMSTableViewCell( Context context, AttributeSet attrs ) {
        super( context, attrs, 0, 0 );

        // Inflating with this as the parent lets the findViewById calls below find the children,
        // so the layout must hold all four ids.
        View.inflate( context,
                R.layout.fms_table_view_cell, this );

        textView = (FMSTextView)findViewById(
                R.id.textView );
        detailTextView = (FMSTextView)findViewById(
                R.id.detailTextView );
        disclosureIndicator = (ImageView)findViewById(
                R.id.disclosureIndicator );
        separator = findViewById(
                R.id.separator );

        TypedArray attrArray = context.obtainStyledAttributes(
                attrs, R.styleable.FMSTableViewCell, 0, 0 );

        // Attribute index 1 is the main text and 0 the detail; finally recycles the array even if
        // a setter throws.
        try {
            // Apply the text attributes
            setText( attrArray.getString( 1 ) );
            setDetailText( attrArray.getString( 0 ) );
        } finally {
            attrArray.recycle();
        }
    }

    public FMSTextView getDetailTextView() {
        return this.detailTextView;
    }

    public ImageView getDisclosureIndicator() {
        return this.disclosureIndicator;
    }

    public FMSTextView getTextView() {
        return this.textView;
    }

    public void setDetailText( String detailText ) {
        final FMSTextView textView = this.detailTextView;
        if ( TextUtils.isEmpty( detailText ) ) {
            // GONE, not INVISIBLE, so the label takes no space; its old text is not cleared, only
            // hidden.
            textView.setVisibility( GONE );
        } else {
            textView.setText( detailText );
            textView.setVisibility( VISIBLE );
        }
    }

    public void setDisclosureIndicatorVisible( boolean visible ) {
        int visibility = visible ? VISIBLE : GONE;

        disclosureIndicator.setVisibility( visibility );
    }

    public void setSeparatorVisible( boolean visible ) {
        int visibility = visible ? VISIBLE : GONE;

        separator.setVisibility( visibility );
    }

    public void setText( String text ) {
        final FMSTextView textView = this.textView;
        if ( TextUtils.isEmpty( text ) ) {
            textView.setVisibility( GONE );
        } else {
            textView.setText( text );
            textView.setVisibility( VISIBLE );
        }
    }
}
