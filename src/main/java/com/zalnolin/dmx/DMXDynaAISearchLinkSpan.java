/*
 * Makes a clickable, styled link inside search-result text that opens a document when tapped. Each
 * constructor sets up one mode. The second constructor always sets classId 0 and serves links in
 * AI answers: it looks up the referenced document by id, logs the reference click and opens the
 * document at a string anchor. The first constructor takes any classId and serves topic links: a
 * nonzero classId logs a "topic_clicked" analytics event built from a map of values, then opens
 * the given document.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.DMPApplication;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class DMXDynaAISearchLinkSpan extends ClickableSpan {

    /**
     * Topic-link mode: anchor is the HashMap of analytics values that onClick adds to and logs,
     * and documentId is the document to open.
     */
    public DMXDynaAISearchLinkSpan(final BaseAdapter searchResultsAdapter, final HashMap anchor, final String id, final DMPDocumentId documentId, final String searchTerm, int classId) {
        this.classId = classId;
        this.searchResultsAdapter = searchResultsAdapter;
        this.anchor = anchor;
        this.id = id;
        this.documentId = documentId;
        this.searchTerm = searchTerm;
        this.referenceTitle = null;
        this.dynaAIResultsAdapter = null;
        this.conversationItem = null;
    }

    /**
     * Reference mode: anchor is a string location inside the target document, and documentId stays
     * null because onClick finds the document by id.
     */
    public DMXDynaAISearchLinkSpan(final DMXDynaAISearchResultsAdapter dynaAIResultsAdapter, final String id, final DMXDynaAIConversationItem conversationItem,
                            final String referenceTitle, final String anchor) {
        classId = 0;
        this.dynaAIResultsAdapter = dynaAIResultsAdapter;
        this.id = id;
        this.conversationItem = conversationItem;
        this.referenceTitle = referenceTitle;
        this.anchor = anchor;
        this.searchTerm = null;
        this.searchResultsAdapter = null;
        this.documentId = null;
    }
    /**
     * A reference link (classId 0) takes its colour from the results activity's resources. Every
     * other classId underlines the text instead.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        Resources resources;
        switch (classId) {
            case 0:
                resources = dynaAIResultsAdapter.activity.getResources();
                ds.setColor(resources.getColor(R.color.dmpSearchResultLinkColor));
                break;
            case 1:
                ds.setUnderlineText(true);
                break;
            default:
                ds.setUnderlineText(true);
                break;
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        Map<String, Object> valueMap;
        DMPDocumentId selectedDocumentId;
        switch (classId) {
            case 0:
                // If the results adapter has no activity, the click does nothing.
                if (dynaAIResultsAdapter.activity == null)
                    break;
                // The first content database that gives a nonzero packed id for this id is the one
                // used. For example, with databases A and B where only B knows the id, B's
                // document opens.
                selectedDocumentId = null;
                for (String dbName : DMPApplication.getInstance().getContentIds()) {
                    DMPDocumentId documentId2 = new DMPDocumentId(dbName, id);
                    if (0 != documentId2.getPackedId()) {
                        selectedDocumentId = documentId2;
                        break;
                    }
                }
                // If no database knows the id, the click is dropped before anything is logged.
                if (null == selectedDocumentId)
                    break;
                DMXDynaAISearchResultsAdapter._$$Nest$smlogReferenceClickedEvent(conversationItem, id, referenceTitle);
                dynaAIResultsAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(selectedDocumentId, (String)anchor, referenceTitle, "", false, null);
                break;
            case 1:
                // The event map is changed in place, so each click writes the same three keys into
                // the map this span holds.
                valueMap = (HashMap<String,Object>)anchor;
                valueMap.put("navigate_to", id);
                valueMap.put("affordance", "subtitle");
                valueMap.put("record_an", ((DMPDocumentId)documentId).getSyvirexId());
                DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", valueMap);
                ((DMPMainActivity) view.getContext()).openDocumentWithAnchorTitleAndSearchTerm((DMPDocumentId)documentId, id, null, searchTerm, false, null);
                break;
            default:
                valueMap = (HashMap<String,Object>)anchor;
                valueMap.put("navigate_to", id);
                valueMap.put("affordance", "subtitle");
                valueMap.put("record_an", ((DMPDocumentId)documentId).getSyvirexId());
                DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", valueMap);
                ((DMPMainActivity) view.getContext()).openDocumentWithAnchorTitleAndSearchTerm((DMPDocumentId)documentId, id, null, searchTerm, false, null);
                break;
        }
    }

    /**
     * 0 marks a reference link; other values mark a topic link and change both styling and click
     * handling.
     */
    public final int classId;

    public final String id;
    public final String referenceTitle;
    /**
     * Holds a String in reference mode and a HashMap in topic-link mode, so casts in onClick
     * depend on classId.
     */
    public final Serializable anchor;
    public final String searchTerm;
    public final BaseAdapter searchResultsAdapter;
    public final DMXDynaAISearchResultsAdapter dynaAIResultsAdapter;
    public final DMPDocumentId documentId;
    public final DMXDynaAIConversationItem conversationItem;
}
