/*
 * Clickable text span whose id chooses both its tap action and its look. With id 0, the owner must
 * be a DMPMainActivity: a tap starts the web login with an empty hints map and hides the text view
 * holding the span, and the link is drawn underlined. The home feed adapter attaches this to the
 * "sign in again" words of the offline banner. Any other id expects the owner to be a
 * DMXDynaAISearchResultsAdapter: a tap replaces the text view's text with the full Dyna AI
 * disclaimer, and the link takes the search result link color from that adapter's activity. An
 * owner of the other type fails the cast at click or draw time.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.ui.DMPMainActivity;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.HashMap;

public final class DMXHomeFeedListAdapter$1 extends ClickableSpan {
    public final int classId;
    public final Object owner;
    public final FMSTextView textView;

    public DMXHomeFeedListAdapter$1(Object owner, FMSTextView textView, int classId) {
        super();
        this.classId = classId;
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public final void onClick(View widget) {
        switch (classId) {
            case 0:
                HashMap<String, Object> loginHints = new HashMap<>();
                ((DMPMainActivity) owner).auth0WebAuth(null, "login", loginHints);
                textView.setVisibility(View.GONE);
                break;
            default:
                textView.setText("Dyna AI responses are for educational purposes only and should not be solely relied upon for medical practice. The presentation of a response does not imply any specific ranking by importance or probability and a response may not include all possibly relevant material. Interpretation and application are subject to the judgment of a healthcare professional. Dyna AI responses are not intended to serve as recommendations for individual patients. Do not enter Protected Health Information (PHI).");
                break;
        }
    }

    @Override
    public final void updateDrawState(TextPaint drawState) {
        switch (classId) {
            case 0:
                drawState.setUnderlineText(true);
                break;
            default:
                drawState.setColor(((DMXDynaAISearchResultsAdapter) owner).activity.getResources()
                        .getColor(R.color.dmpSearchResultLinkColor));
                break;
        }
    }
}
