package com.zalnolin.dmx;

import android.view.View;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.utils.MCStorageHelper;

import java.util.ArrayList;

public final class DMXDynaAISearchImageClickListener extends FMSDebouncingOnClickListener {
    @Override
    public void doClick(View ignored) {
        switch (classId) {
            case 0:
                resultsAdapter.activity.openImageCarousel(documentIds, finalDocumentId);
                break;
            default:
                if (MCStorageHelper.getInstance().templateExists("videos.mustache")) {
                    resultsAdapter.activity.openImageCarousel(documentIds, finalDocumentId);
                    break;
                }
                break;
        }
    }

    public DMXDynaAISearchImageClickListener(final DMXDynaAISearchResultsAdapter resultsAdapter, final ArrayList<MCDocumentId> documentIds, final MCDocumentId finalDocumentId, int classId) {
        this.classId = classId;
        this.resultsAdapter = resultsAdapter;
        this.documentIds = documentIds;
        this.finalDocumentId = finalDocumentId;
    }

    public final DMXDynaAISearchResultsAdapter resultsAdapter;
    public final ArrayList<MCDocumentId> documentIds;
    public final MCDocumentId finalDocumentId;
    public final int classId;
}
