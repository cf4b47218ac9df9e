package com.zalnolin.dmx;

import android.content.res.Resources;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.tracing.Trace;

import com.syvirex.dmp.R;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.ui.controllers.MCArticleSearchResultsAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class DMXDynaAISearchLinkSpan extends ClickableSpan {

    public DMXDynaAISearchLinkSpan(final MCArticleSearchResultsAdapter searchResultsAdapter, final HashMap anchor, final String id, final MCDocumentId documentId, final String searchTerm, int classId) {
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
        MCDocumentId selectedDocumentId;
        switch (classId) {
            case 0:
                if (dynaAIResultsAdapter.activity == null)
                    break;
                selectedDocumentId = null;
                for (String dbName : MCApplication.getInstance().getContentIds()) {
                    MCDocumentId documentId2 = new MCDocumentId(dbName, id);
                    if (0 != documentId2.packedId()) {
                        selectedDocumentId = documentId2;
                        break;
                    }
                }
                if (null == selectedDocumentId)
                    break;
                DMXDynaAISearchResultsAdapter.logReferenceClickedEvent(conversationItem, id, referenceTitle);
                dynaAIResultsAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(selectedDocumentId, (String)anchor, referenceTitle, "");
                break;
            case 1:
                valueMap = (HashMap<String,Object>)anchor;
                valueMap.put("navigate_to", id);
                valueMap.put("affordance", "subtitle");
                valueMap.put("record_an", ((MCDocumentId)documentId).moblId());
                Trace.logEvent("Search Results - topic_clicked", valueMap);
                ((MCArticleSearchResultsAdapter)searchResultsAdapter).activity.openDocumentWithAnchorTitleAndSearchTerm((MCDocumentId)documentId, id, null, searchTerm);
                break;
            default:
                valueMap = (HashMap<String,Object>)anchor;
                valueMap.put("navigate_to", id);
                valueMap.put("affordance", "subtitle");
                valueMap.put("record_an", ((MCDocumentId)documentId).moblId());
                Trace.logEvent("Search Results - topic_clicked", valueMap);
                ((MCArticleSearchResultsAdapter)searchResultsAdapter).activity.openDocumentWithAnchorTitleAndSearchTerm((MCDocumentId)documentId, id, null, searchTerm);
                break;
        }
    }

    public final int classId;

    public final String id;
    public final String referenceTitle;
    public final Serializable anchor;
    public final String searchTerm;
    public final BaseAdapter searchResultsAdapter;
    public final DMXDynaAISearchResultsAdapter dynaAIResultsAdapter;
    public final MCDocumentId documentId;
    public final DMXDynaAIConversationItem conversationItem;
}
