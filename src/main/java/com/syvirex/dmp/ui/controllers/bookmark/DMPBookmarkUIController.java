/*
 * Runs a screen whose single ListView shows either bookmarks or history, chosen by a two-segment
 * control. Bookmarks can be sorted newest-first by date or by title. Two int fields hold the
 * current mode and sort order. Every change calls showDataAccordingToConfigs, which sorts the
 * storage's list in place and installs a fresh adapter, or a one-row message adapter when the list
 * is empty. A row click asks the installed adapter for the document id, opens the document in the
 * main activity and logs a telemetry event. The constructor wires the listeners, requests a
 * bookmark download and renders bookmarks sorted by date.
 */
package com.syvirex.dmp.ui.controllers.bookmark;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage.DMPHistoryItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class DMPBookmarkUIController {

    /**
     * Sort codes stored in mSwitcherBottomFilters.
     */
    static private final int SORT_AZ = 0;
    static private final int SORT_DATE = 1;

    /**
     * Mode codes stored in mSwitcherTopFilters. They double as segment indices when the segments
     * are inserted.
     */
    static private final int BOOKMARKS = 0;
    static private final int HISTORY = 1;

    /**
     * Both fields stay -1 only until the constructor sets them.
     */
    private int mSwitcherTopFilters = -1;
    private int mSwitcherBottomFilters = -1;
    private final DMPMainActivity activity;
    ListView mListView;
    DMPBookmarkStorage mBookmarksManager;
    DMPHistoryStorage mHistoryManager;
    FMSSegmentedControl bookmarksHistorySegmentedControl;
    DMPTelemetry telemetry;

    public DMPBookmarkUIController(DMPBookmarksFragment bookmarksFragment, View rootView) {
        bookmarksHistorySegmentedControl = rootView.findViewById(R.id.bookmarks_history);
        mListView = rootView.findViewById(R.id.bookmark_listview_view);
        mListView.setOnItemClickListener(this::onListViewClick);
        // The fragment must already be attached to a DMPMainActivity, or this cast fails.
        activity = (DMPMainActivity) bookmarksFragment.getActivity();
        mBookmarksManager = DMPBookmarkStorage.getInstance();
        mHistoryManager = DMPHistoryStorage.getInstance();
        telemetry = DMPTelemetry.getInstance();

        mBookmarksManager.downloadBookmarks();

        mSwitcherTopFilters = BOOKMARKS;
        mSwitcherBottomFilters = SORT_DATE;

        bookmarksHistorySegmentedControl.insertSegment(activity.getString(R.string.bookmark_button_title_bookmark), BOOKMARKS);
        bookmarksHistorySegmentedControl.insertSegment(activity.getString(R.string.bookmark_button_title_history), HISTORY);
        // Any value change simply toggles the mode without reading the selected index. This works
        // only because the control has exactly two segments.
        bookmarksHistorySegmentedControl.setOnValueChangedListener(control -> switchTopFilterMode());
        bookmarksHistorySegmentedControl.setSelectedSegmentIndex(0);
        showDataAccordingToConfigs();
    }

    public void onListViewClick(AdapterView<?> adapterView, View view, int index, long l) {
        DMPDocumentId documentId = null;
        String telemetryEventName = "";
        // The mode picks the adapter class to cast to. They agree because
        // showDataAccordingToConfigs installed the adapter for the same mode.
        switch (mSwitcherTopFilters) {
            case BOOKMARKS:
                // When storage is empty the list holds the placeholder ArrayAdapter, so the cast
                // is skipped and the click does nothing.
                if (mBookmarksManager.getBookmarks().size() > 0) {
                    DMPBookmarkAdapter adapter = (DMPBookmarkAdapter)mListView.getAdapter();
                    documentId = adapter.getDocumentIdForBookmarkAt(index);
                    activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, null, false, null);
                    telemetryEventName = "dm-opened-from-bookmarks";
                }
                break;
            case HISTORY:
                if (!mHistoryManager.getHistory().isEmpty()) {
                    DMPHistoryAdapter adapter = (DMPHistoryAdapter) mListView.getAdapter();
                    documentId = adapter.getDocumentIdAt(index);
                    activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, null, false, null);
                    telemetryEventName = "dm-opened-from-history";
                }
                break;
        }

        // Telemetry is sent only when a document was opened. The packed id is turned into a string
        // by concatenation.
        if (documentId != null) {
            String syvirexId = documentId.getSyvirexId();
            LinkedHashMap<String, String> properties = new LinkedHashMap<>();
            properties.put("document-id", "" + documentId.getPackedId());
            properties.put("syvirex-id", syvirexId);
            telemetry.addTelemetryEntry(telemetryEventName, properties);
        }
    }

    /**
     * Returns early if date order is already active, which avoids a duplicate telemetry entry and
     * an adapter rebuild.
     */
    public void sortByDate(){
        if (mSwitcherBottomFilters != SORT_DATE) {
            mSwitcherBottomFilters = SORT_DATE;
            telemetry.addTelemetryEntry("dm-bookmarks-set-sort-order", "sort-order", "date");
            showDataAccordingToConfigs();
        }
    }

    public void sortAlphabetical(){
        if (mSwitcherBottomFilters != SORT_AZ) {
            mSwitcherBottomFilters = SORT_AZ;
            telemetry.addTelemetryEntry("dm-bookmarks-set-sort-order", "sort-order", "alpha");
            showDataAccordingToConfigs();
        }
    }

    /**
     * Flips between the two modes and re-renders; the current sort order is kept.
     */
    public void switchTopFilterMode(){
        if (mSwitcherTopFilters == BOOKMARKS) {
            mSwitcherTopFilters = HISTORY;
            showDataAccordingToConfigs();
        } else {
            mSwitcherTopFilters = BOOKMARKS;
            showDataAccordingToConfigs();
        }
    }

    public void showDataAccordingToConfigs() {
        BaseAdapter adapter;
        switch (mSwitcherTopFilters) {
            case BOOKMARKS:
                switch (mSwitcherBottomFilters) {
                    case SORT_AZ:
                        // Sorts the list held by the storage in place, and DMPBookmarkAdapter
                        // copies it in that order. String.compareTo is case-sensitive, so "Zeta"
                        // sorts before "alpha".
                        Collections.sort(mBookmarksManager.getBookmarks(), (lhs, rhs) -> lhs.getTitle().compareTo(rhs.getTitle()));
                        break;
                    case SORT_DATE:
                        // The comparison is reversed (rhs against lhs), so the newest date comes
                        // first.
                        Collections.sort(mBookmarksManager.getBookmarks(), (lhs, rhs) -> rhs.getDate().compareTo(lhs.getDate()));
                        break;
                }
                if (mBookmarksManager.getBookmarks().size() > 0) {
                    adapter = new DMPBookmarkAdapter(activity, mBookmarksManager.getBookmarks());
                } else {
                    String[] nocontent = new String[1];
                    nocontent[0] = activity.getString(R.string.bookmark_no_bookmarks);
                    // Placeholder row carrying the "no bookmarks" text. Clicks on it are ignored
                    // by onListViewClick's size check.
                    adapter = new ArrayAdapter<String>(activity, R.layout.list_item, R.id.list_item_bookmark_title, nocontent);
                }
                break;
            case HISTORY:
                final List<DMPHistoryItem> historyList = mHistoryManager.getHistory();
                // History is sorted only in the title mode, with item2 compared against item1. In
                // date mode it keeps whatever order getHistory returns.
                if (mSwitcherBottomFilters == SORT_AZ) {
                    Collections.sort(historyList, (item1, item2) -> item2.getTitle().compareTo(item1.getTitle()));
                }

                if (historyList.isEmpty()) {
                    String[] nocontent = new String[1];
                    nocontent[0] = activity.getString(R.string.bookmark_no_history);
                    adapter = new ArrayAdapter<String>(activity, R.layout.list_item, R.id.list_item_bookmark_title, nocontent);
                } else {
                    adapter = new DMPHistoryAdapter(activity, historyList);
                }
                break;
            default:
                // Neither mode value reaches this branch once the constructor has run. A null
                // adapter empties the list.
                adapter = null;
                break;
        }

        mListView.setAdapter(adapter);
    }

}
