/*
 * Clickable span for document titles, shared by the home feed and the Dyna AI search results; the
 * id decides which adapter and item types the fields hold and how the document is opened. With id
 * 0, the adapter is a DMXHomeFeedListAdapter and the change is a DMPChangesDatabase.Change: a tap
 * logs an analytics event and asks the home fragment to load the document at the change's anchor,
 * and the link is drawn without underline. Other ids expect a DMXDynaAISearchResultsAdapter and a
 * DMXDynaAIConversationItem: a tap logs the reference click and opens the document through the
 * adapter's activity, and the link is drawn underlined. Nothing happens while that activity is
 * null.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.DMPApplication;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.BaseAdapter;


import com.syvirex.dmp.data.DMPChangesDatabase;

import java.util.Iterator;

public final class DMXHomeFeedListAdapter$3 extends ClickableSpan {
    public final int classId;
    public final BaseAdapter adapter;
    public final String syvirexId;
    public final Object change;
    public final String finalTitle;

    public DMXHomeFeedListAdapter$3(BaseAdapter adapter, String syvirexId, Object change, String finalTitle, int classId) {
        super();
        this.classId = classId;
        this.adapter = adapter;
        this.syvirexId = syvirexId;
        this.change = change;
        this.finalTitle = finalTitle;
    }

    @Override
    public final void onClick(View widget) {
        switch (classId) {
            case 0: {
                DMPAmplitudeAnalytics.logEvent("Recent Alert - selected", null);
                DMXHomeFeedListAdapter feedAdapter = (DMXHomeFeedListAdapter) adapter;
                // The anchor gets a leading '#', so an anchor value of "sec2" is passed on as
                // "#sec2".
                String anchor = "#" + ((DMPChangesDatabase.Change) change).anchor;
                feedAdapter.fragment.loadDocumentFromUpdate(syvirexId, anchor, finalTitle);
                break;
            }
            case 1: {
                DMXDynaAISearchResultsAdapter searchAdapter = (DMXDynaAISearchResultsAdapter) adapter;
                if (searchAdapter.activity != null) {
                    // Open the document from the first content set that contains it
                    Iterator iterator = DMPApplication.getInstance().getContentIds().iterator();
                    while (iterator.hasNext()) {
                        String contentId = (String) iterator.next();
                        DMPDocumentId documentId = new DMPDocumentId(contentId, syvirexId);
                        // A packed id of zero counts as the document not being in that content
                        // set. The loop stops at the first set that gives a nonzero id; if none
                        // does, the tap does nothing and logs nothing.
                        if (documentId.getPackedId() != 0) {
                            DMXDynaAISearchResultsAdapter._$$Nest$smlogReferenceClickedEvent((DMXDynaAIConversationItem) change,
                                    syvirexId, finalTitle);
                            searchAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, "", finalTitle, "", false, null);
                            return;
                        }
                    }
                }
                break;
            }
            default: {
                DMXDynaAISearchResultsAdapter searchAdapter = (DMXDynaAISearchResultsAdapter) adapter;
                if (searchAdapter.activity != null) {
                    // Unlike case 1, no search across content sets is made: the id is always built
                    // from the default content set, and its type is set to 128 before opening.
                    String contentId = DMPApplication.getInstance().getDefaultContentId();
                    DMPDocumentId documentId = new DMPDocumentId(contentId, syvirexId);
                    documentId.setType(128);
                    DMXDynaAISearchResultsAdapter._$$Nest$smlogReferenceClickedEvent((DMXDynaAIConversationItem) change,
                            syvirexId, finalTitle);
                    searchAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, "", finalTitle, "", false, null);
                }
                break;
            }
        }
    }

    @Override
    public final void updateDrawState(TextPaint drawState) {
        switch (classId) {
            case 0:
                drawState.setUnderlineText(false);
                break;
            default:
                drawState.setUnderlineText(true);
                break;
        }
    }
}
