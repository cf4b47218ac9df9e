package com.zalnolin.dmx;

import android.view.View;
import android.widget.GridLayout;

import androidx.tracing.Trace;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.ui.fragments.MCSearchInputFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.lingala.zip4j.core.HeaderReader;

public final class DMXDynaAISearchResultsClickListener implements View.OnClickListener {

    @Override
    public void onClick(View ignored_) {
        switch (classId) {
            case 0:
            case 1: {
                GridLayout targetGridLayout = (GridLayout)target;
                int childCount = targetGridLayout.getChildCount();
                for (int i = index; i < childCount; i++) {
                    View child = targetGridLayout.getChildAt(i);
                    child.setVisibility(View.VISIBLE);
                }
                ((FMSTextView)extra).setVisibility(View.GONE);
                break;
            }
            default: {
                MCSearchInputFragment fragment = (MCSearchInputFragment)target;
                ArrayList documentIds = (ArrayList)extra;
                if (documentIds.size() > 0) {
                    MCDocumentId documentId = (MCDocumentId)documentIds.get(index);
                    String selectedTerm = (String)((ArrayList)fragment.mSearchResult.mListener).get(index);
                    HashMap<String, Object> valueMap = new HashMap<>();
                    valueMap.put("affordance", "go-to");
                    valueMap.put("search_term", selectedTerm);
                    Trace.logEvent("Search - initiated", valueMap);
                    FMSDate.hideVirtualKeyboard(fragment.mSearchEditText);
                    String searchTerm = MCSearchInputFragment.trimString(fragment.mSearchEditText.getText().toString());
                    LinkedHashMap<String, Object> entryMap = new LinkedHashMap<>();
                    entryMap.put("document-id", "" + documentId.packedId());
                    String moblId = documentId.moblId();
                    entryMap.put("syvirex-id", moblId);
                    entryMap.put("mobl-id", moblId);
                    entryMap.put("content-id", documentId.contentId);
                    entryMap.put("search-term", searchTerm);
                    HeaderReader.addEntry("dm-opened-from-go-to", entryMap);
                    fragment.activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, searchTerm);
                }
                break;
            }
        }
    }

    public DMXDynaAISearchResultsClickListener(final GridLayout target, final int index, final FMSTextView extra, int classId) {
        this.classId = classId;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }

    public DMXDynaAISearchResultsClickListener(final MCSearchInputFragment target, final ArrayList extra, final int index, String unused) {
        this.classId = 2;
        this.target = target;
        this.extra = extra;
        this.index = index;
    }

    public final int classId;
    public final Object target;
    public final int index;
    public final Object extra;
}
