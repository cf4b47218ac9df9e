/*
 * Shows either the saved bookmarks or the browsing history in one ListView, chosen by the mode
 * field (0 bookmarks, 1 history) and ordered by sortOrder. onViewCreated wires the views, the two
 * storage singletons and a two-segment control, then builds the first adapter. onResume rebuilds
 * the adapter so that changes made elsewhere appear when the fragment comes back.
 * showDataAccordingToConfigs is the only place adapters are created here, and
 * MCListItemClickListener reads mode, mListView's adapter and the storages to resolve a tapped
 * row, so those fields must match what is on screen. When the chosen list is empty, a one-row
 * ArrayAdapter with a message replaces the data adapter.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.moblcontent.data.MCBookmark;
import com.zalnolin.moblcontent.data.MCBookmarkStorage;
import com.zalnolin.moblcontent.data.MCHistoryStorage;
import com.zalnolin.moblcontent.data.MCHistoryStorage$MCHistoryItem;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.MCBookmarkAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCHistoryAdapter;

import io.sentry.cache.CacheStrategy$$ExternalSyntheticLambda1;
import io.sentry.hints.SessionStartHint;

import java.util.ArrayList;
import java.util.Collections;

public class MCBookmarksFragment extends MCBaseFragment{

    /**
     * Public because MCListItemClickListener reads activity, mListView, mode and both storages
     * directly when a row is tapped.
     */
    public MCMainActivity activity;
    public FMSSegmentedControl bookmarksHistorySegmentedControl;
    public ListView mListView;
    public MCBookmarkStorage mBookmarksManager;
    public MCHistoryStorage mHistoryManager;
    public SessionStartHint telemetry;

    public int mode = 0; // 0 : Show bookmarks , 1: Show History
    /**
     * 0 and 1 each pick their own bookmark comparator; any other value leaves bookmarks in storage
     * order, while for history every value other than 0 takes the second comparator.
     */
    public int sortOrder = 1;

    public MCBookmarksFragment() {

    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment container attaches the returned view itself.
        View view = LayoutInflater.from(getActivity() ).inflate(R.layout.fragment_bookmark_layout, container, false);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // On first display this runs right after the build at the end of onViewCreated, so the
        // list is built twice; later it refreshes the list after the fragment returns.
        showDataAccordingToConfigs();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an MCMainActivity, or this cast throws ClassCastException.
        activity = (MCMainActivity)requireActivity();
        getNavigationItem().setTitle(getString(R.string.bookmarks_title));

        bookmarksHistorySegmentedControl = (FMSSegmentedControl)view.findViewById(R.id.bookmarks_history);
        mListView = (ListView)view.findViewById(R.id.bookmark_listview_view);
        // BOOKMARK_FRAGMENT makes the shared listener cast back to this class and use the bookmark
        // and history branch.
        mListView.setOnItemClickListener(new MCListItemClickListener(this, MCListItemClickListener.BOOKMARK_FRAGMENT));
        mBookmarksManager = MCBookmarkStorage.getInstance();
        mHistoryManager = MCHistoryStorage.getInstance();

        telemetry = SessionStartHint.getInstance();

        // Called before showDataAccordingToConfigs first asks the storage for its bookmarks.
        mBookmarksManager.downloadBookmarks();
        // Inserted in the order of the mode values: index 0 holds the bookmark title, index 1 the
        // history title.
        bookmarksHistorySegmentedControl.insertSegment(0, activity.getString(R.string.bookmark_button_title_bookmark));
        bookmarksHistorySegmentedControl.insertSegment(1, activity.getString(R.string.bookmark_button_title_history));

        bookmarksHistorySegmentedControl.setOnValueChangedListener(new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(this, 15));
        // Starts on segment 0, which matches the default mode of 0 used by the build below.
        bookmarksHistorySegmentedControl.setSelectedSegmentIndex(0);
        showDataAccordingToConfigs();
    }

    /**
     * Builds a fresh adapter from the current mode and sortOrder and installs it, replacing
     * whatever the list showed before.
     */
    public final void showDataAccordingToConfigs() {
        BaseAdapter adapter;
        if (mode == 0) {
            ArrayList<MCBookmark> bookmarkArray = mBookmarksManager.getBookmarks();
            if (sortOrder == 0) {
                // Collections.sort reorders the list returned by getBookmarks in place, and the
                // adapter below is given that same list.
                Collections.sort(bookmarkArray, new CacheStrategy$$ExternalSyntheticLambda1(5));
            }
            else if (sortOrder == 1) {
                Collections.sort(bookmarkArray, new CacheStrategy$$ExternalSyntheticLambda1(6));
            }
            if (!bookmarkArray.isEmpty()) {
                adapter = new MCBookmarkAdapter(activity, bookmarkArray);
            }
            else {
                // The placeholder row is not an MCBookmarkAdapter, so the click listener opens
                // nothing when it is tapped.
                final String[] mBookmarkArray = new String[] { activity.getString(R.string.bookmark_no_bookmarks) };
                adapter = new ArrayAdapter<>(activity, R.layout.list_item, R.id.list_item_bookmark_title, mBookmarkArray);
            }
        }
        else {
            // Work on a snapshot of the shared history list.
            MCHistoryStorage historyManager = mHistoryManager;
            ArrayList<MCHistoryStorage$MCHistoryItem> historyArray;
            synchronized (historyManager) {
                // The storage object is the lock, so the copy is consistent only against writers
                // that synchronize on the same object; the sorts below then reorder only the copy.
                historyArray = new ArrayList<>(historyManager.historyArray);
            }
            if (sortOrder == 0) {
                Collections.sort(historyArray, new CacheStrategy$$ExternalSyntheticLambda1(7));
            }
            else {
                Collections.sort(historyArray, new CacheStrategy$$ExternalSyntheticLambda1(8));
            }
            if (historyArray.isEmpty()) {
                final String[] historyDataArray = new String[] { activity.getString(R.string.bookmark_no_history)};
                adapter = new ArrayAdapter<>(activity, R.layout.list_item, R.id.list_item_bookmark_title, historyDataArray);
            }
            else {
                adapter = new MCHistoryAdapter(activity, historyArray);
            }
        }
        // setAdapter swaps in the new adapter, so each call fully replaces the rows shown.
        mListView.setAdapter(adapter);
    }

    @Override
    public ArrayList<FMSBarButtonItem> getRightItems() {
        final ArrayList<FMSBarButtonItem> buttons = new ArrayList<>();
        // Built with this fragment and the value 18.
        final DMXDynaAIHistoryView$1 listener = new DMXDynaAIHistoryView$1(this, 18);
        // Requires an attached activity, since getActivity() is dereferenced here.
        buttons.add(new FMSBarButtonItem(getActivity(), getActivity().getResources().getDrawable(R.drawable.fms_vertical_more_indicator), listener));

        return buttons;
    }

}
