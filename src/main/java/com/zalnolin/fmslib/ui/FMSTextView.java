/*
 * A text view that keeps its content description in step with its text. Both shorter constructors
 * lead to the three-argument one. That constructor prints a stack trace when the context is not a
 * ContextThemeWrapper and carries on.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalnolin.fmslib.FMSLog;

public class FMSTextView extends AppCompatTextView {

    public FMSTextView( Context context ) {
        this( context, null );
    }

    public FMSTextView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public FMSTextView(
            Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, 0 );

        if ( context instanceof ContextThemeWrapper ) {
            // Do nothing
        } else {
            try {
                throw new Exception(
                        "FMSTextView initialized with something other than " +
                                "an Activity or ContextThemeWrapper. This is " +
                                "probably a bug." );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setText( CharSequence text, BufferType type ) {
        if ( type == BufferType.NORMAL ) {
            CharSequence oldText = getText();

            CharSequence contentDesc = getContentDescription();

            // The content description follows the text, unless it was
            // set to something other than the previous text
            if ( contentDesc == null || ( oldText != null &&
                    contentDesc.toString().equals(
                            oldText.toString() ) ) ) {

                setContentDescription( text );
            }
        } else {
            // Text set as SPANNABLE or EDITABLE leaves the description as it is.
            FMSLog.v( "FMSTextView.setText : Didn't update the content description " +
                    "because bufferType was not normal" );
        }

        // Actually set the text
        super.setText( text, type );
    }
}
