/*
 * Shows one level of the home-button tree as a list. It reads the bundled home_buttons.json asset,
 * searches it depth first for the category whose uuid matches the "identifier" argument, and turns
 * that category's direct items into placeholders for the adapter. Views are inflated in
 * onCreateView and filled in onViewCreated, so the recycler and title views exist before the list
 * is built. Taps go through onClick, which logs the title to analytics and hands the choice to a
 * home button controller.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPFirebaseAnalytics;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.ui.DMPHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.categories.DMPFoldedHomeButtonRecyclerAdapter;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link Fragment} subclass that displays folded home buttons
 */
public class DMPFoldedHomeButtonFragment extends DMPBaseFragment implements DMPFoldedHomeButtonRecyclerAdapter.RecyclerViewCategoryClickListener {

    /**
     * Created in onCreateView from the host activity and used by onClick to open whatever screen a
     * tapped button leads to.
     */
    private DMPHomeButtonController homeButtonController;
    /**
     * Created on the first tap, shown before the selected screen is opened and hidden again in
     * viewDidDisappear.
     */
    private FMSActivityIndicator activityIndicator;
    private DMPFoldedHomeButtonRecyclerAdapter mAdapter;
    RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    TextView titleView;
    /**
     * Filled by buildButtonListFromCategory and handed to the adapter; it is replaced by a new
     * list each time the matching category is found.
     */
    ArrayList<DMPHomeButtonPlaceholder> placeholders;
    /**
     * Cached cast of the host activity; buildButtonListFromCategory asks it whether the CME button
     * should be hidden.
     */
    private DMPMainActivity activity;
    View mInflateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is DMPMainActivity; the stored reference and the controller
        // built from it are later used by the list builder and onClick.
        activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DMPHomeButtonController(activity);

        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);
        recyclerView = mInflateView.findViewById(R.id.categories_tree_recycler_view);
        titleView = mInflateView.findViewById(R.id.document_title_textview);

        return mInflateView;
    }

    /**
     * Walks the array depth first. A category whose uuid equals parentId has its items copied into
     * placeholders and the scan at that level stops; any other category is searched through its
     * own items, and entries that are not categories are skipped. For example, with parentId B and
     * data [{category A, items:[{category B, items:[x, y]}]}], A does not match, so the call
     * recurses into A's items, finds B and leaves placeholders as [x, y], minus any hidden
     * buttons.
     */
    private void buildButtonListFromCategory(JSONArray array, String parentId) {
        for (int i=0;i<array.length();i++) {
            JSONObject object = array.optJSONObject(i);
            if (object.optString("type").equals("category")) {
                JSONArray innerArray = object.optJSONArray("items");
                if (object.optString("uuid").equals(parentId)) {
                    // A fresh list on each match, so anything from an earlier build is discarded.
                    placeholders = new ArrayList<DMPHomeButtonPlaceholder>();
                    for (int j=0;j<innerArray.length();j++) {
                        JSONObject innerObject = innerArray.optJSONObject(j);
                        DMPHomeButtonPlaceholder placeholder = new DMPHomeButtonPlaceholder(innerObject);

                        boolean showButton = true;
                        // The custom skills button is kept only when the application holds at
                        // least one custom document.
                        if (placeholder.contentId.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
                            Set<DMPCustomDocument> customDocuments = DMPApplication.getInstance().getCustomDocuments();
                            if (customDocuments == null || customDocuments.isEmpty()) {
                                showButton = false;
                            }
                        }
                        else if (placeholder.contentId.equals(getString(R.string.uuid_home_button_cme))) {
                            // The CME button is dropped when the activity reports it should be
                            // disabled.
                            showButton = !activity.shouldDisableCMEButton();
                        }
                        if (showButton) {
                            placeholders.add(placeholder);
                        }
                    }
                    // Returns only from this level; a caller that recursed here goes on with its
                    // remaining siblings.
                    return;
                }
                buildButtonListFromCategory(innerArray, parentId);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Empty strings are used when no arguments were passed.
        String parentId = "";
        String title = "";

        Bundle bundle = getArguments();
        if(bundle != null) {
            parentId = bundle.getString("identifier");
            title = bundle.getString("title");
        }

        String fileData = DMPStorageHelper.getStringFromAssetsFile(getActivity(), "files/home_buttons.json");

        try {
            JSONArray jsonData = new JSONArray(fileData);
            // Parsing and the search run before the adapter is touched, so the adapter receives
            // the list built from this asset read.
            buildButtonListFromCategory(jsonData, parentId);

            // The first build creates the adapter. If the view is created again while an adapter
            // is still attached, that adapter gets the new list and redraws.
            if (recyclerView.getAdapter() == null) {
                mAdapter = new DMPFoldedHomeButtonRecyclerAdapter(placeholders, this);
                recyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.setmDataSet(placeholders);
                mAdapter.notifyDataSetChanged();
            }


        } catch (Exception e) {

        }

        // The title comes from the "title" argument and is set whether or not parsing succeeded.
        titleView.setText(title);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The toolbar is hidden only when a navigation controller is present.
        FMSNavigationController controller = getNavigationController();
        if (controller != null) {
            controller.setToolbarHidden(true);
        }
    }

    /**
     * Dispatches a tapped row by its identifier, compared against string resources for the fixed
     * buttons. Any other row opens either another folded list or a category list, depending on
     * isAFoldedCategory. Each branch logs the title to analytics before calling the controller.
     */
    @Override
    public void onClick(View view, int position) {
        DMPMainActivity dmpMainActivity = (DMPMainActivity) getActivity();
        if (dmpMainActivity != null) {
            // The indicator is made once and reused across taps.
            if (activityIndicator == null)
                activityIndicator = new FMSActivityIndicator(dmpMainActivity);
            activityIndicator.show();
            DMPHomeButtonPlaceholder selected = mAdapter.getItem(position);
            if (selected == null)
                return;

            String buttonId = selected.identifier;
            String title = selected.title;
            String contentId = selected.contentId;
            // Only the drug list branch passes pubtype on.
            String pubtype = selected.pubtype;

            if (buttonId.equals(getString(R.string.uuid_home_button_bookmarks))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startBookmarks();
            } else if (buttonId.equals(getString(R.string.uuid_home_button_calculators))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startCalculatorsList();
            } else if (buttonId.equals(getString(R.string.uuid_home_button_updates))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startChanges();
            } else if (buttonId.equals(getString(R.string.uuid_home_button_cme))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startCME();
            } else if (buttonId.equals(getString(R.string.uuid_home_button_drug_interaction_checker))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startDrugInteractionChecker();
            } else if (buttonId.equals(getString(R.string.uuid_home_button_drug_list))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startDrugListFragment(contentId, buttonId, title, pubtype);
            } else if (buttonId.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
                DMPFirebaseAnalytics.home_button_selected(title);
                homeButtonController.startDHACustomSkills();
            } else {
                if (selected.isAFoldedCategory) {
                    DMPFirebaseAnalytics.home_button_selected(title);
                    homeButtonController.startFoldedHomeButtonFragment(contentId, buttonId, title);
                } else {
                    DMPFirebaseAnalytics.home_button_selected(title);
                    homeButtonController.startCategoryListFragment(contentId, buttonId, title);
                }
            }
        }
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        // Null until the first tap.
        if (activityIndicator != null)
            activityIndicator.hide();
    }

    /**
     * Adds one search button whose debouncing listener opens the search screen. getActivity may
     * return null once the fragment is detached, hence the check.
     */
    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();

        items.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                DMPMainActivity dmpMainActivity = (DMPMainActivity) getActivity();
                if (dmpMainActivity != null) {
                    dmpMainActivity.showSearchFragment();
                }
            }
        }));

        return items;
    }
}
