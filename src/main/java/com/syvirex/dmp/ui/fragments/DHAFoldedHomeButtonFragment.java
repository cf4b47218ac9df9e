/*
 * Shows the entries of one folded home-button category as a vertical list with dividers, and
 * routes taps on them to the matching screen. onViewCreated reads an "identifier" and a "title"
 * from the fragment arguments and parses the bundled home_buttons.json asset.
 * buildButtonListFromCategory then walks that tree and fills the shared placeholders list. The
 * list feeds DHAFoldedHomeButtonRecyclerAdapter, which reports taps back through onClick with a
 * row position. onClick looks up that row's placeholder and hands it to DHAHomeButtonController.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.categories.DHAFoldedHomeButtonRecyclerAdapter;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DHAFoldedHomeButtonFragment extends DMPBaseFragment implements DHAFoldedHomeButtonRecyclerAdapter.RecyclerViewCategoryClickListener {
    private DHAFoldedHomeButtonRecyclerAdapter mAdapter;
    private DMPMainActivity activity;
    private LinearLayoutManager mLayoutManager;
    private DHAHomeButtonController homeButtonController;
    /**
     * Replaced by a fresh list each time buildButtonListFromCategory finds a category whose uuid
     * matches. It stays unassigned when no category in the tree matches.
     */
    ArrayList<DMPHomeButtonPlaceholder> placeholders;
    /**
     * Created on the first tap, shown before routing, and hidden again in viewDidDisappear.
     */
    private FMSActivityIndicator activityIndicator;

    View mInflateView;
    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DHAHomeButtonController(activity);

        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);

        // Kept in a field so that onViewCreated can attach the adapter and layout manager to it.
        recyclerView = this.mInflateView.findViewById(R.id.categories_tree_recycler_view);

        return this.mInflateView;
    }

    // Searches the category tree recursively and collects the items of the category matching the identifier
    private void buildButtonListFromCategory(JSONArray categoriesList, String identifier) {
        JSONArray categories;

        // Only entries whose "type" is "category" are looked at. Entries of any other type are
        // skipped without descending into them.
        for (int position = 0; position < categoriesList.length(); position ++) {
            JSONObject json = categoriesList.optJSONObject(position);

            String type = json.optString("type");
            if (type.equals("category")) {
                categories = json.optJSONArray("items");
                String parentUUID = json.optString("uuid");
                // A matching category's items become the list. Example: if the identifier belongs
                // to a category nested one level down, the top-level category does not match, so
                // the method recurses into its items and builds the list there.
                if (parentUUID.equals(identifier)) {
                    placeholders = new ArrayList<>();
                    for (int i2 = 0; i2 < categories.length(); i2++) {
                        JSONObject item = categories.optJSONObject(i2);
                        DMPHomeButtonPlaceholder placeholder = new DMPHomeButtonPlaceholder(item);

                        // The custom skills item is kept only while the application holds at least
                        // one custom document. The CME item is kept only when the activity does
                        // not disable it. Every other item is kept.
                        if (placeholder.contentId.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
                            Set<DMPCustomDocument> skills = DMPApplication.getInstance().getCustomDocuments();
                            if (skills != null && !skills.isEmpty()) {
                                placeholders.add(placeholder);
                            }
                        } else if (placeholder.contentId.equals(getString(R.string.uuid_home_button_cme))) {
                            if (!activity.shouldDisableCMEButton()) {
                                placeholders.add(placeholder);
                            }
                        } else {
                            placeholders.add(placeholder);
                        }
                    }
                    // This break ends the scan of the siblings at this level only. An enclosing
                    // recursive call's loop still goes on over its own remaining entries.
                    break;
                } else {
                    buildButtonListFromCategory(categories, identifier);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        String identifier = "";
        String title = "";
        if (bundle != null) {
            identifier = bundle.getString("identifier");
            title = bundle.getString("title");
        }

        String jsonString = DMPStorageHelper.getStringFromAssetsFile(getActivity(), "files/home_buttons.json");
        try{
            JSONArray categoriesList = new JSONArray(jsonString);

            buildButtonListFromCategory(categoriesList, identifier);

            // If an adapter is already attached, it receives the new list and redraws. Otherwise a
            // new adapter is created with this fragment as its click listener.
            if (recyclerView.getAdapter() != null) {
                mAdapter.setmDataSet(placeholders);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter = new DHAFoldedHomeButtonRecyclerAdapter(placeholders, this);
                recyclerView.setAdapter(mAdapter);
            }
        } catch(Exception ignored) {}

        setTitle(title);

        // The divider follows the layout manager's orientation, which is vertical for a default
        // LinearLayoutManager.
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                mLayoutManager.getOrientation()
        );
        recyclerView.addItemDecoration(mDividerItemDecoration);
    }

    @Override
    public void onClick(final View view, int position) {

        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity == null) {
            return;
        }

        if (activityIndicator == null) {
            activityIndicator = new FMSActivityIndicator(activity);
        }
        activityIndicator.show();

        DMPHomeButtonPlaceholder placeholder = mAdapter.getItem(position);
        if (placeholder == null) {
            return;
        }

        final String uuid = placeholder.identifier;
        final String title = placeholder.title;
        final String contentId = placeholder.contentId;
        final String pubtype = placeholder.pubtype;

        // The special uuids are checked first. After them, folded categories go to
        // startFoldedHomeButtonFragment, and everything else goes to startCategoryListFragment.
        if (uuid.equals(getString(R.string.uuid_home_button_bookmarks))) {
            homeButtonController.startBookmarks();
        } else if (uuid.equals(getString(R.string.uuid_home_button_calculators))) {
            homeButtonController.startCalculatorsList();
        } else if (uuid.equals(getString(R.string.uuid_home_button_cme))) {
            homeButtonController.startCME();
        } else if (uuid.equals(getString(R.string.uuid_home_button_drug_interaction_checker))) {
            homeButtonController.startDrugInteractionChecker();
        } else if (uuid.equals(getString(R.string.uuid_home_button_drug_list))) {
            homeButtonController.startDrugListFragment(contentId, uuid, title, pubtype);
        } else if (uuid.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
            homeButtonController.startDHACustomSkills();
        }
        else if (placeholder.isAFoldedCategory) {
            homeButtonController.startFoldedHomeButtonFragment(contentId, uuid, title);
        } else {
            homeButtonController.startCategoryListFragment(contentId, uuid, title);
        }
    }

    @Override
    public void viewDidDisappear(boolean animated)
    {
        super.viewDidDisappear(animated);

        if (activityIndicator != null) {
            activityIndicator.hide();
        }
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> list = new ArrayList<>();

        // The debounced listener opens search only while the fragment is still attached to an
        // activity.
        FMSBarButtonItem searchButton = newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showSearchFragment();
                }
            }
        });
        list.add(searchButton);

        return list;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
