/*
 * Lets the user pick which article types to keep in a search result list. The fragment edits its
 * own copy of the current filter map, shows one checkable row for each article type in the master
 * set, and adds or removes a map key as each row is tapped. Row labels come from the article_types
 * table of the default content database. Done hands the edited map to the search result fragment
 * on top of the presenting navigation controller and dismisses, while Cancel dismisses and drops
 * the edits. setFilters and setMasterFilters must both be called before the view is created,
 * because the adapter reads both as soon as it is built.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class ACOGSearchResultsFilterFragment extends DMPBaseFragment {

    private ListView listView;
    private ACOGSearchResultsFilterAdapter adapter;
    /**
     * Selected article types keyed by pubtype. A key's presence means its row is checked, and rows
     * switched on here get an empty set as their value.
     */
    private LinkedHashMap<String, LinkedHashSet<String>> filters;
    /**
     * Every article type that may be offered; its iteration order sets the row order.
     */
    private LinkedHashSet<String> masterFilters;
    FMSNavigationBar navigationBar;

    /**
     * Builds a new map and clones each value set, so adding or removing keys here leaves the
     * caller's map as it was. Entries whose value set is null are dropped. The list is refreshed
     * only if the adapter already exists.
     */
    public void setFilters(LinkedHashMap<String, LinkedHashSet<String>> filters) {

        this.filters = new LinkedHashMap<String, LinkedHashSet<String>>();
        for (String key : filters.keySet()) {
            LinkedHashSet<String> subFilters = filters.get(key);

            if (subFilters != null) {
                this.filters.put(key, (LinkedHashSet<String>) subFilters.clone());
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Kept by reference. The adapter reads it when it is constructed and again on every getCount
     * and getView call.
     */
    public void setMasterFilters(LinkedHashSet<String> masterFilters) {

        this.masterFilters = masterFilters;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView;

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_acog_search_results_filter, container, false);

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigationBar);
        // The right items set here are replaced further down by the Done button.
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(getString(R.string.dha_filter_results_title));

        Activity activity = this.getActivity();

        // Left items

        ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();

        FMSBarButtonItem cancel =
            new FMSBarButtonItem(activity, activity.getString(R.string.fms_cancel),
                                 new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        // Dismisses without passing anything back, so the edited copy of the
                        // filters is thrown away.
                        ACOGSearchResultsFilterFragment.this.dismiss(true, null);
                    }
                });
        leftItems.add(cancel);

        navigationBar.setLeftItems(leftItems);

        // Right items

        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();

        FMSBarButtonItem done =
                new FMSBarButtonItem(activity, activity.getString(R.string.fms_done),
                                     new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {

                        // Done acts only when the presenting fragment is a navigation controller;
                        // otherwise the tap does nothing. The filters are handed over only if that
                        // controller's top fragment is a search result fragment, but the dismissal
                        // happens in either case.
                        FMSFragment destinationFragment =
                            ACOGSearchResultsFilterFragment.this.presentingFragment;

                        if (destinationFragment instanceof FMSNavigationController) {

                            FMSNavigationController nc =
                                (FMSNavigationController) destinationFragment;
                            FMSFragment topFragment = nc.getTopFragment();

                            if (topFragment instanceof DMPSearchResultFragment) {

                                DMPSearchResultFragment searchResultFragment =
                                    (DMPSearchResultFragment) topFragment;

                                searchResultFragment.setFilters(filters);
                            }

                            ACOGSearchResultsFilterFragment.this.dismiss(true, null);
                        }
                    }
                });
        rightItems.add(done);

        navigationBar.setRightItems(rightItems);

        listView = view.findViewById(R.id.listView);

        adapter = new ACOGSearchResultsFilterAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the visible rows so each check image is drawn again from the current filter map.
     */
    private void updateFilters() {

        adapter.notifyDataSetChanged();
    }

    /**
     * One row per master filter. Pubtype-to-label pairs are loaded once at construction, and each
     * row looks up its label by pubtype.
     */
    private class ACOGSearchResultsFilterAdapter extends BaseAdapter {

        /**
         * Maps each pubtype in the master set to its display label.
         */
        LinkedHashMap<String, String> thingies;

        ACOGSearchResultsFilterAdapter() {

            thingies = new LinkedHashMap<String, String>();

            DMPApplication application = DMPApplication.getInstance();

            DMPSQLiteDatabaseManager manager =
                DMPSQLiteDatabaseManager.getInstanceForContentId(application.getDefaultContentId());

            // Ordering by label does not change the row order, which follows the master set; it
            // only sets the order in which labels go into the map.
            String request = "select pubtype, label from article_types order by label;";

            Cursor cursor = manager.executeRequest(request);

            if (cursor != null) {

                // For an empty result moveToFirst returns false, so the map stays empty and every
                // row shows no title.
                if (cursor.moveToFirst()) {

                    do {

                        String pubType = cursor.getString(0);

                        // Types outside the master set are skipped, so only offered types get
                        // labels.
                        if (masterFilters.contains(pubType)) {

                            String label = cursor.getString(1);
                            thingies.put(pubType, label);
                        }

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        @Override
        public int getCount() {

            // Counts from the master set rather than the label map, so a pubtype with no
            // article_types row still gets a row, with a null title.
            return masterFilters.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A position maps to a pubtype through the master set's order. For a master set of
            // {"B", "A"}, position 0 is "B" and position 1 is "A".
            ArrayList<String> list = new ArrayList<>(masterFilters);
            String key = list.get(position);
            String title = thingies.get(key);

            // A new row is inflated on every call; convertView is not reused.
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.acog_search_results_filter_cell, parent, false);

            FMSTextView textView = view.findViewById(R.id.textView);
            textView.setText(title);

            ImageView check = view.findViewById(R.id.filterCheck);

            if (filters.containsKey(key)) {

                check.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_checked));
            } else {

                check.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_unchecked));
            }

            view.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View view) {

                    // Toggles the key. An unchecked row is added with an empty subfilter set and a
                    // checked row is removed. The image is changed at once, before the list
                    // refresh redraws it from the map.
                    if (!filters.containsKey(key)) {

                        check.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_checked));

                        filters.put(key, new LinkedHashSet<String>());
                    } else {

                        check.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_unchecked));

                        filters.remove(key);
                    }

                    updateFilters();
                }
            });

            return view;
        }
    }
}
