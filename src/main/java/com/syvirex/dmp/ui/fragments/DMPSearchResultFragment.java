/*
 * Shows full search results for a term, with a spinner until a result arrives, analytics logging
 * of each result, and a filter button in the navigation bar. onCreateView builds the
 * DMPSearchResultsController over the inflated view, and onViewCreated fills the search field from
 * the "searchTerms" argument, wires cancel and back, and shows the language button only when the
 * database lists search languages. setFilters copies incoming filters and starts a new full
 * search; searchFinished receives the result, hides the spinner, logs it and rebuilds the right
 * bar items, which viewDidAppear also rebuilds. The filters map is shared with the filter screen
 * presented from that button.
 */
package com.syvirex.dmp.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.syvirex.dmp.ui.controllers.searchResult.DMPSearchResultsController;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class DMPSearchResultFragment extends DMPBaseFragment {
    private DMPSearchResultsController searchResultsController;
    private FMSEditText searchEditText;
    protected View mInflateView;
    private FMSTextView cancelButton;
    private DMPFullSearchResultItem searchResultItem;

    /**
     * Filter category keys mapped to their selected values; linked types keep insertion order for
     * the filter screen and the search call.
     */
    private LinkedHashMap<String, LinkedHashSet<String>> filters;
    private LinkedHashSet<String> masterFilters;

    ProgressBar progressBar;

    public DMPSearchResultFragment() {
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created here so getFilters and setRightItems see a non-null map before any setFilters
        // call; a recreated view starts again with no filters.
        filters = new LinkedHashMap<>();
        mInflateView = inflater.inflate(R.layout.fragment_search_result_layout, container, false);
        // The controller gets both the fragment and the root view, and is released in
        // onDestroyView.
        searchResultsController = new DMPSearchResultsController(this, mInflateView);
        return mInflateView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = view.findViewById(R.id.search_edittext);
        cancelButton = view.findViewById(R.id.search_titlebar_button_cancel);
        // The cancel button may be absent from the layout; when present it dismisses the whole
        // navigation stack, animated.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> {
                FMSNavigationController navigationController = getNavigationController();
                if (navigationController !=null) {
                    navigationController.dismiss(true, null);
                }
            });
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            String searchTerms = arguments.getString("searchTerms");

            // The term is trimmed by the controller before it is shown in the field.
            if (searchTerms != null) {
                searchTerms = searchResultsController.trimString(searchTerms);
                searchEditText.setText(searchTerms);
            }
        }

        // Tapping the field does not edit here: it pops this fragment without animation, back to
        // the previous screen in the stack.
        searchEditText.setOnClickListener(v -> {
            FMSNavigationController navigationController = getNavigationController();
            if (navigationController !=null) {
                navigationController.popFragment(false);
            }
        });

        // The spinner stays visible until searchFinished hides it.
        progressBar = mInflateView.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        ImageView searchLanguageButton = view.findViewById(R.id.searchLanguageButton);

        DMPApplication application = DMPApplication.getInstance();
        DMPSQLiteDatabaseManager databaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(application.getDefaultContentId());

        // The language button is optional; with no search languages in the database it is hidden,
        // otherwise it presents the language picker modally.
        if (searchLanguageButton != null) {
            ArrayList<DMPSearchLanguage> searchLanguages = DMPSearchLanguage.searchLanguages(databaseManager);
            if (searchLanguages.isEmpty()) {
                searchLanguageButton.setVisibility(View.GONE);
            }
            else {
                searchLanguageButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(@NonNull View view) {
                        DMPSelectSearchLanguageFragment selectSearchLanguageFragment = new DMPSelectSearchLanguageFragment();
                        present(selectSearchLanguageFragment, true, null);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the controller with its view; the next onCreateView builds a new one.
        searchResultsController.destroy();
    }

    /**
     * Each value set is cloned, so later edits by the caller to its own sets do not change this
     * fragment until setFilters is called again. Example: {"type": {"a"}} becomes a new map
     * holding a new set {"a"}. Needs the view to exist, since searchEditText is used, and no null
     * sets, since clone is called on each.
     */
    public void setFilters(LinkedHashMap<String, LinkedHashSet<String>> filters) {
        this.filters = new LinkedHashMap<>();
        for (String key: filters.keySet()) {
            LinkedHashSet<String> stringStringLinkedHashMap = filters.get(key);
            this.filters.put(key, (LinkedHashSet<String>) stringStringLinkedHashMap.clone());
        }
        searchEditText.requestFocus();
        searchResultsController.startFullSearch(this.filters);
    }

    /**
     * Two cases set the logged properties: with a non-null medsApiArticleState the result came
     * from the online API and its metadata gives the total count and page token; otherwise the
     * count is the local article list size. Example: 12 local articles log result_count 12,
     * search_offline true and no result_set_id.
     */
    public void searchFinished(@NonNull DMPFullSearchResultItem searchResultItem) {
        progressBar.setVisibility(View.GONE);
        this.searchResultItem = searchResultItem;

        HashMap<String,Object> properties = new HashMap<>();
        properties.put("search_term", searchResultItem.getSearchTerm());

        // An empty stored code falls back to "en", the same default the language picker uses.
        String searchLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (searchLanguageCode.isEmpty()) {
            searchLanguageCode = "en";
        }
        properties.put("language", searchLanguageCode);

        if (searchResultItem.medsApiArticleState != null) {
            DMPMedsApiSearchResponse searchState = searchResultItem.medsApiArticleState;

            properties.put("result_count", searchState.metadata.totalItems);
            properties.put("result_set_id", searchState.metadata.pageToken);
            properties.put("search_offline", false);
        }
        else {
            properties.put("result_count", searchResultItem.getArticleItems().size());
            properties.put("search_offline", true);
        }
        DMPAmplitudeAnalytics.logEvent("Search Results - viewed", properties);

        // Rebuilt now that searchResultItem is set, so the filter button can open.
        setRightItems();
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Rebuilt when the screen reappears, such as after the filter screen is dismissed, so the
        // tint matches the current filters.
        setRightItems();
    }

    /**
     * The filter button is added only when the resource flag enables the API search, the
     * controller reports no offline indicator and the device is online; otherwise the right items
     * are left as they were. Any exception is swallowed, so a failure here only leaves the button
     * missing or untinted.
     */
    private void setRightItems() {
        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();

        if (this.getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search)) {
            try {
                if (!searchResultsController.shouldShowOfflineSearchIndicator() && FMSUtils.isOnline()) {
                    Drawable drawable = this.getResources().getDrawable(R.drawable.fms_filter);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        FMSBarButtonItem filterItem = new FMSBarButtonItem(activity, drawable, "Filter", new FMSDebouncingOnClickListener() {
                            @Override
                            public void doClick(@NonNull View view) {
                                // Taps before the first result arrives do nothing.
                                if (searchResultItem == null) {
                                    return;
                                }
                                DHASearchResultsFilterFragment filterFragment = new DHASearchResultsFilterFragment();
                                filterFragment.searchState = searchResultItem.medsApiArticleState;
                                // Passes the live filters map, not a copy, together with the
                                // online search state.
                                filterFragment.setFilters(filters);
                                present(filterFragment, true, null);
                            }
                        });
                        rightItems.add(filterItem);
                        getNavigationItem().setRightItems(rightItems);

                        // Stays true unless some key maps to a non-empty set. Example: {"a": {},
                        // "b": {"x"}} gives false, so the button gets the accent tint.
                        boolean hasNoFilters = true;
                        for (String key: this.filters.keySet()) {
                            LinkedHashSet<String> filter = this.filters.get(key);
                            if (filter != null && !filter.isEmpty()) {
                                hasNoFilters = false;
                            }
                        }

                        // Highlight the filter button while any filter is active
                        if (hasNoFilters) {
                            filterItem.setTintColor(this.getResources().getColor(R.color.fmsTintColor));
                        }
                        else {
                            filterItem.setTintColor(this.getResources().getColor(R.color.dmpAccentColor));
                        }

                    }
                }
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * Returns the live map, so callers' changes affect this fragment directly.
     */
    public LinkedHashMap<String, LinkedHashSet<String>> getFilters() {
        return filters;
    }
}
