/*
 * Screen listing changed documents, with a segmented control that switches between the user's own
 * changes and all changes. A switch restricts the list to practice-changing entries. The list
 * adapter is seeded with the full ids of every bookmarked document in the default content. Mode
 * and filter changes are passed to the adapter and recorded in analytics. As a web view client
 * delegate, it handles "dmpe" links by opening the matching document. The adapter must be set
 * before the mode control is set up, because that step reads it back from the list.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPFirebaseAnalytics;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.changes.DMPChangesListAdapter;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;

import java.util.ArrayList;
import java.util.List;

public class DMPChangesFragment extends DMPBaseFragment implements FMSSegmentedControl.OnValueChangedListener
        , FMSWebViewClientDelegate {
    FMSSegmentedControl modeControl;
    /**
     * Starts in MY_CHANGES, so the first selected segment is index 0.
     */
    ChangesMode currentMode = ChangesMode.MY_CHANGES;

    ListView changesListView;
    LinearLayout switchContainerLayout;

    /**
     * Overridden in onCreateView by the kUserCanSwitchMode argument when it is present.
     */
    private Boolean userCanSwitchMode = true;

    public static String kUserCanSwitchMode = "userCanSwitchMode";
    DMPBookmarkStorage mBookmarksManager;

    public enum ChangesMode {
        MY_CHANGES,
        ALL_CHANGES
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBookmarksManager = DMPBookmarkStorage.getInstance();
    }

    /**
     * getArguments must return a bundle, because containsKey is called on it without a null check.
     * The action bar is hidden here when the host is the main activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_changes_layout, container, false);

        modeControl = view.findViewById(R.id.changes_mode_control);
        changesListView = view.findViewById(R.id.changes_list);
        switchContainerLayout = view.findViewById(R.id.changes_view_practice_changing_container);
        Switch switchButton= view.findViewById(R.id.settings_update_notifications_toggle);
        switchButton.setOnCheckedChangeListener(this::onSwitchValueChanged);

        Bundle bundle = getArguments();
        if(bundle.containsKey(kUserCanSwitchMode)){
            userCanSwitchMode = bundle.getBoolean(kUserCanSwitchMode);
        }
        if (getActivity() != null && getActivity() instanceof DMPMainActivity)
            if (((DMPMainActivity)getActivity()).getSupportActionBar() != null)
                ((DMPMainActivity)getActivity()).getSupportActionBar().hide();

        // Must run before initModeControl, which casts changesListView's adapter and would fail on
        // a null one.
        initRecyclerView();
        initModeControl();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getNavigationItem().setTitle(getString(R.string.changes_title));
    }

    /**
     * The control's listener is cleared before the fragment is torn down so it no longer calls
     * back into this fragment.
     */
    @Override
    public void onDestroy() {
        modeControl.setOnValueChangedListener(null);
        super.onDestroy();
    }

    private void initRecyclerView() {
        DMPChangesListAdapter adapter = new DMPChangesListAdapter(this);
        adapter.setMyUpdatesList(getListHistoryAndBookMarks());
        changesListView.setAdapter(adapter);
    }

    /**
     * Each stored bookmark number is paired with the default content id. For example, id 42 yields
     * the syvirex id of DMPDocumentId(defaultContentId, 42).
     */
    private ArrayList<String> getListHistoryAndBookMarks() {
        ArrayList <Integer> listIDs = mBookmarksManager.getAllDocumentIds();
        String contentId = DMPApplication.getInstance().getDefaultContentId();

        ArrayList<String> listFullIds = new ArrayList<>();

        for (Integer item: listIDs) {
            DMPDocumentId documentId = new DMPDocumentId(contentId, item.intValue());
            listFullIds.add(documentId.getSyvirexId());
        }

        return listFullIds;
    }

    /**
     * When switching is allowed, the control gets "my" at 0 and "all" at 1. Otherwise the control
     * and the practice switch are hidden and the adapter is locked to practice-only entries. In
     * both cases the segment matching currentMode is then selected, which also pushes the mode to
     * the adapter.
     */
    private void initModeControl() {
        if(userCanSwitchMode) {
            modeControl.insertSegment(getString(R.string.changes_mode_segment_my), 0);
            modeControl.insertSegment(getString(R.string.changes_mode_segment_all), 1);
            modeControl.setOnValueChangedListener(this);
        }
        else{
            modeControl.setVisibility(View.GONE);
            switchContainerLayout.setVisibility(View.GONE);
            ((DMPChangesListAdapter)changesListView.getAdapter()).setPracticeOnly(true);
        }

        int index = (currentMode == ChangesMode.MY_CHANGES) ? 0 : 1;
        updateModeSelection(index);
    }

    /**
     * Any index other than 0 maps to ALL_CHANGES.
     */
    private void updateModeSelection(int index) {
        modeControl.setSelectedSegmentIndex(index);
        currentMode = (index == 0)? ChangesMode.MY_CHANGES : ChangesMode.ALL_CHANGES;
        ((DMPChangesListAdapter)changesListView.getAdapter()).updateMode(currentMode);
    }

    /**
     * The switch state goes straight to the adapter's practice-only filter, and the matching on or
     * off analytics event is logged.
     */
    public void onSwitchValueChanged(CompoundButton view, boolean switchState){
        ((DMPChangesListAdapter)changesListView.getAdapter()).setPracticeOnly(switchState);
        if(switchState)
            DMPFirebaseAnalytics.updates_view_practice_changing_on();
        else
            DMPFirebaseAnalytics.updates_view_practice_changing_off();
    }

    /**
     * Runs after the user picks a segment. The adapter is updated first, so the tab name logged
     * comes from the mode just applied.
     */
    @Override
    public void valueChanged(final FMSSegmentedControl segmentedControl) {
        int selectedIndex = segmentedControl.getSelectedSegmentIndex();
        updateModeSelection(selectedIndex);
        if(currentMode == ChangesMode.MY_CHANGES)
            DMPFirebaseAnalytics.updates_select_tab("my");
        else
            DMPFirebaseAnalytics.updates_select_tab("all");
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        // A single search button that opens the main activity's search screen.
        List<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();
        items.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                ((DMPMainActivity)getActivity()).showSearchFragment();
            }
        }));
        return items;
    }

    /**
     * Returns true for every URL, so the web view never loads any link itself; only "dmpe" links
     * cause an action.
     */
    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        DMPMainActivity mainActivity = (DMPMainActivity) getActivity();

        if (scheme.equals("dmpe")) {
            String syvirexId = uri.getHost();
            for (final String contentId : DMPApplication.getInstance().getContentIds()) {
                final DMPDocumentId documentId = new DMPDocumentId(contentId, syvirexId);
                if (documentId.getPackedId() != 0) {
                    String title = DMPConcordanceDBRequestGetter.getTitleForDocument(documentId);;

                    String fragment = uri.getFragment();
                    // The "#" is added only when the link has a fragment; otherwise the anchor
                    // stays null.
                    if (fragment != null) {
                        fragment = "#" + fragment;
                    }

                    String anchor = fragment;

                    mainActivity.openDocumentWithAnchorAndTitle(documentId, anchor, title, false);

                    String what_mode = (currentMode == ChangesMode.MY_CHANGES)?"my":"all";
                    DMPFirebaseAnalytics.updates_open_topic(syvirexId ,title, what_mode);

                    break;
                }
            }

            return true;
        }

        return true;
    }

}
