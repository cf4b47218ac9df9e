/*
 * Handles a debounced tap on an image in the search results. With classId 0 it opens
 * finalDocumentId in the results adapter's activity. With any other value it opens the source URL
 * of the video document for finalDocumentId in a web browser.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.data.DMPDocumentId;
import android.net.Uri;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;

public final class DMXDynaAISearchImageClickListener extends FMSDebouncingOnClickListener {
    @Override
    public void doClick(View ignored) {
        switch (classId) {
            case 0:
                resultsAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(finalDocumentId, null, null, null, false, null);
                break;
            default:
                // The browser opens only when the storage helper reports a "videos.mustache"
                // template; without it the tap does nothing.
                if (DMPStorageHelper.getInstance().templateExists("videos.mustache")) {
                    resultsAdapter.activity.showWebBrowser(Uri.parse(DMXVideoDocument.videoDocumentForDocumentId(finalDocumentId).src));
                    break;
                }
                break;
        }
    }

    /**
     * The caller picks classId, which decides the branch in doClick.
     */
    public DMXDynaAISearchImageClickListener(final DMXDynaAISearchResultsAdapter resultsAdapter, final ArrayList<DMPDocumentId> documentIds, final DMPDocumentId finalDocumentId, int classId) {
        this.classId = classId;
        this.resultsAdapter = resultsAdapter;
        this.documentIds = documentIds;
        this.finalDocumentId = finalDocumentId;
    }

    public final DMXDynaAISearchResultsAdapter resultsAdapter;
    public final ArrayList<DMPDocumentId> documentIds;
    public final DMPDocumentId finalDocumentId;
    public final int classId;
}
