/*
 * One item-click listener shared by several list fragments, choosing its behavior from classId: 0
 * for bookmarks, 1 for calculators, and any other value for the search-history list of
 * MCSearchInputFragment. Each branch casts the fragment and reads its public fields, so the
 * classId must match the fragment's class, or a ClassCastException follows. The bookmark branch
 * turns the tapped row into an MCDocumentId, opens it in the fragment's navigation controller and
 * then passes the ids to HeaderReader.addEntry. The calculator branch opens the tapped calculator
 * by title, and the default branch puts the stored term in the search field and opens its results.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCBookmark;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCHistoryStorage;
import com.zalnolin.moblcontent.data.MCHistoryStorage$MCHistoryItem;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.MCAdapterItem;
import com.zalnolin.moblcontent.ui.controllers.MCBookmarkAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCCalculatorListAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCHistoryAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.lingala.zip4j.core.HeaderReader;

import okhttp3.FormBody$Builder;

public final class MCListItemClickListener implements AdapterView.OnItemClickListener {

    public static final int BOOKMARK_FRAGMENT = 0;
    public static final int CALCULATOR_FRAGMENT = 1;

    /**
     * Chosen by the creating fragment from the constants above.
     */
    public final int classId;
    private final MCBaseFragment fragment;

    public MCListItemClickListener(MCBaseFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (classId) {
            case 0: ///////////// class MCBookmarksFragment onItemClick //////////////////////////
                MCBookmarksFragment self = (MCBookmarksFragment) fragment;
                // Read from the fragment's own list, which is the list this listener is registered
                // on.
                ListAdapter adapter = self.mListView.getAdapter();
                MCDocumentId documentId = null;
                String from = "";
                if (self.mode == 0) {
                    // The instanceof checks let a tap on the empty-list placeholder ArrayAdapter
                    // fall through with no document.
                    if (adapter instanceof MCBookmarkAdapter) {
                        MCBookmarkAdapter bookmarkAdapter = (MCBookmarkAdapter) adapter;
                        ArrayList<MCBookmark> bookmarkArray = self.mBookmarksManager.getBookmarks();
                        // Emptiness is checked on the storage's current list, but the row itself
                        // comes from the adapter's list, which holds the order shown.
                        if (!bookmarkArray.isEmpty()) {
                            final MCBookmark bookmark = (MCBookmark) bookmarkAdapter.mDataList.get(position);
                            documentId = new MCDocumentId(bookmark.contentId,
                                    bookmark.mDocumentId);
                            from = "dm-opened-from-bookmarks";
                        }
                    }
                }
                else if (self.mode == 1) {
                    if (adapter instanceof MCHistoryAdapter) {
                        MCHistoryAdapter historyAdapter = (MCHistoryAdapter) adapter;
                        MCHistoryStorage historyManager = self.mHistoryManager;
                        ArrayList<MCHistoryStorage$MCHistoryItem> historyArray;
                        synchronized (historyManager) {
                            // Copied under the same lock as in the fragment; the copy only decides
                            // emptiness, while the row comes from the adapter's sorted history.
                            historyArray = new ArrayList<>(historyManager.historyArray);
                        }
                        if (!historyArray.isEmpty()) {
                            final MCHistoryStorage$MCHistoryItem historyListItem = (MCHistoryStorage$MCHistoryItem) historyAdapter.history.get(position);
                            documentId = new MCDocumentId(historyListItem.contentId(), historyListItem.packedId().intValue());
                            from = "dm-opened-from-history";
                        }
                    }
                }
                // Stays null for placeholder taps or empty lists, in which case nothing is opened
                // or recorded.
                if (documentId != null) {
                    self.activity.openDocumentWithArgsInNavigationController(documentId, MCMainActivity.buildOpenDocumentArgs(documentId, null, null, null),
                            self.getNavigationController());
                    // moblId() is reused as the value for both the syvirex-id and the mobl-id
                    // keys.
                    String title = documentId.moblId();
                    LinkedHashMap telemetryData = new LinkedHashMap<>();
                    telemetryData.put("document-id", documentId.packedId() + "");
                    telemetryData.put("syvirex-id", title);
                    telemetryData.put("mobl-id", title);
                    // from tells bookmark opens apart from history opens.
                    HeaderReader.addEntry(from, telemetryData);
                }
                break;

            case 1: ///////////// class MCCalculatorListFragment onItemClick ///////////////////////
                MCCalculatorListFragment self1 = (MCCalculatorListFragment) fragment;
                // Read from parent, because the calculator fragment registers this listener on its
                // ListView.
                MCCalculatorListAdapter adapter1 = (MCCalculatorListAdapter) parent.getAdapter();
                // View type 0 is a calculator row.
                if (adapter1.getItemViewType(position) == 0) {
                    // Uses the default content id, the same one the calculator fragment queried.
                    String contentId = MCApplication.getInstance().getDefaultContentId();
                    // mData is indexed by the list position as shown, so header rows count toward
                    // the position.
                    int documentId1 = ((MCAdapterItem) adapter1.mData.get(position)).id;
                    String title1 = ((MCAdapterItem) adapter1.mData.get(position)).title;
                    MCDocumentId docIdAtPosition = new MCDocumentId(contentId, documentId1);
                    MCMainActivity mainActivity = (MCMainActivity) self1.getFragmentActivity();
                    mainActivity.openDocumentWithAnchorTitleAndSearchTerm(
                            docIdAtPosition,
                            null,
                            title1,
                            null
                    );
                }
                break;

            // Reached for any classId other than 0 and 1.
            default: ///////////// class MCSearchInputFragment onItemClick /////////////////////////
                MCSearchInputFragment self2 = (MCSearchInputFragment) fragment;
                // The keyboard is hidden before the results are opened.
                FMSDate.hideVirtualKeyboard(self2.mSearchEditText);
                FormBody$Builder fragmentSearchHistoryManager = FormBody$Builder.getInstance();
                // The term is read by position from the names list of the FormBody$Builder
                // instance, so that list must be in the same order as the rows shown.
                String searchTerm = (String) ((ArrayList) fragmentSearchHistoryManager.names).get(position);
                String keyword = MCSearchInputFragment.trimString(searchTerm);
                self2.mSearchEditText.setText(keyword);
                // The trimmed keyword is written back to the field and passed as both search
                // arguments, tagged with "history".
                self2.openSearchResults(keyword, keyword, "history");
        }
    }
}
