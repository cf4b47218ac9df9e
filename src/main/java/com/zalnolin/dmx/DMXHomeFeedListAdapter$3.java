package com.zalnolin.dmx;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.tracing.Trace;

import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.DMPChangesDatabase$Change;
import com.zalnolin.moblcontent.data.MCDocumentId;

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
                Trace.logEvent("Recent Alert - selected", null);
                DMXHomeFeedListAdapter feedAdapter = (DMXHomeFeedListAdapter) adapter;
                String anchor = "#" + ((DMPChangesDatabase$Change) change).anchor;
                feedAdapter.fragment.loadDocumentFromUpdate(syvirexId, anchor, finalTitle);
                break;
            }
            case 1: {
                DMXDynaAISearchResultsAdapter searchAdapter = (DMXDynaAISearchResultsAdapter) adapter;
                if (searchAdapter.activity != null) {
                    // Open the document from the first content set that contains it
                    Iterator iterator = MCApplication.getInstance().getContentIds().iterator();
                    while (iterator.hasNext()) {
                        String contentId = (String) iterator.next();
                        MCDocumentId documentId = new MCDocumentId(contentId, syvirexId);
                        if (documentId.packedId() != 0) {
                            DMXDynaAISearchResultsAdapter._$$Nest$smlogReferenceClickedEvent((DMXDynaAIConversationItem) change,
                                    syvirexId, finalTitle);
                            searchAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, "", finalTitle, "");
                            return;
                        }
                    }
                }
                break;
            }
            default: {
                DMXDynaAISearchResultsAdapter searchAdapter = (DMXDynaAISearchResultsAdapter) adapter;
                if (searchAdapter.activity != null) {
                    String contentId = MCApplication.getInstance().getDefaultContentId();
                    MCDocumentId documentId = new MCDocumentId(contentId, syvirexId);
                    documentId.setType(128);
                    DMXDynaAISearchResultsAdapter._$$Nest$smlogReferenceClickedEvent((DMXDynaAIConversationItem) change,
                            syvirexId, finalTitle);
                    searchAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, "", finalTitle, "");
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
