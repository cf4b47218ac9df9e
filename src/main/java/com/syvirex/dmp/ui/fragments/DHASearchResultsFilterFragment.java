/*
 * Shows a modal screen that lists the search result facets as grouped rows with checkboxes, and
 * keeps an edited copy of the active filter selections. setFilters copies the caller's map one
 * level deep, so toggling rows here leaves the caller's sets untouched. Done hands the copy back
 * to the results fragment at the top of the presenting navigation controller, and Cancel drops it.
 * Each toggle sends the current search request again, with the new filters, on a background
 * thread. The response then replaces searchState, and the adapter rebuilds its sections from that
 * response's aggregations on the UI thread. searchState must be set before the view is created,
 * because the adapter's constructor reads its aggregations.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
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
import com.syvirex.dmp.search.DHAMedsApiSearchRequest;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class DHASearchResultsFilterFragment extends DMPBaseFragment {
    /**
     * Latest search response. Its metadata supplies the request to send again, the links to post
     * to, and the aggregations that become the list's sections.
     */
    public DMPMedsApiSearchResponse searchState;
    /**
     * Maps a field name to its selected values. This is a working copy owned by this fragment:
     * setFilters replaces it, and row clicks change it in place.
     */
    private LinkedHashMap<String, LinkedHashSet<String>> filters;
    private DHASearchResultsFilterAdapter adapter;
    private ListView listView;

    FMSNavigationBar navigationBar;

    /**
     * Each set is cloned, so later toggles here do not reach the caller's sets, and keys whose set
     * is null are dropped. The list refreshes only if the adapter already exists, meaning the view
     * has been created.
     */
    public void setFilters(LinkedHashMap<String, LinkedHashSet<String>> filters) {
        this.filters = new LinkedHashMap<>();
        for (String key : filters.keySet()) {
            LinkedHashSet<String> filter = filters.get(key);
            if (filter != null) {
                this.filters.put(key, (LinkedHashSet) filter.clone());
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dha_search_results_filter, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigationBar);
        // These are default right items, replaced further down by the Done button whenever an
        // activity is attached.
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(getString(R.string.dha_filter_results_title));
        final Activity activity = getActivity();
        if (activity != null) {
            ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
            leftItems.add(new FMSBarButtonItem(activity, activity.getString(R.string.fms_cancel), new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    dismiss(true, null);
                }
            }));
            navigationBar.setLeftItems(leftItems);
            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            rightItems.add(new FMSBarButtonItem(activity, activity.getString(R.string.fms_done), new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // The cast requires the presenting fragment to be a navigation controller
                    // whose top fragment is the results list. The edited filters are passed back
                    // only here, so Cancel discards every toggle made on this screen.
                    DMPSearchResultFragment dmpSearchResultFragment = (DMPSearchResultFragment) ((FMSNavigationController) presentingFragment).getTopFragment();
                    if (dmpSearchResultFragment != null) {
                        dmpSearchResultFragment.setFilters(filters);
                    }
                    dismiss(true, null);
                }
            }));
            navigationBar.setRightItems(rightItems);
        }

        listView = view.findViewById(R.id.listView);
        adapter = new DHASearchResultsFilterAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Does nothing when offline. Otherwise it posts the search request with the current filters on
     * a new thread. Only a successful response replaces searchState and refreshes the list; any
     * other outcome leaves the current state and list as they were.
     */
    private void updateFilters() {
        if (!FMSUtils.isOnline()) {
            return;
        }

        Thread apiThread = new Thread(() -> {
            DHAMedsApiSearchRequest request = (DHAMedsApiSearchRequest) searchState.metadata.request;
            String url = null;
            DMPMedsApiSearchResponse.Link[] links = searchState.metadata.links;

            // The request goes to the response's own self link when there is one, and to the
            // configured search URL when there is not.
            for (DMPMedsApiSearchResponse.Link currLink : links) {
                if (currLink.rel.equals("self")) {
                    url = currLink.href;
                    break;
                }
            }
            if (url == null) {
                url = getResources().getString(R.string.syvirex_search_url);
            }

            if (filters != null) {
                LinkedHashMap<String, String[]> filtersToSend = new LinkedHashMap<>();
                for (String key : filters.keySet()) {
                    // Two keys are renamed for the request: gender becomes genders and
                    // categoryPath becomes categoryPaths. Every other key is sent unchanged, with
                    // its selected values as an array in the set's insertion order.
                    String modifiedKey = key;
                    if (key.equals("gender")) {
                        modifiedKey = "genders";
                    } else if (key.equals("categoryPath")) {
                        modifiedKey = "categoryPaths";
                    }
                    LinkedHashSet<String> filter = filters.get(key);
                    filtersToSend.put(modifiedKey, filter.toArray(new String[0]));
                }
                // This overwrites the filters on the request object that searchState holds, so
                // that same object carries the latest selection.
                request.filters = filtersToSend;
            }

            Gson gson = new Gson();
            String requestString = gson.toJson(request);

            MediaType JSON
                    = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, requestString);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(body);
            Request okRequest = builder.build();
            final Request requestToExecute = okRequest;
            final OkHttpClient client = DMPApplication.getInstance().sharedHttpClient();
            Response response = null;
            try {
                response = client.newCall(requestToExecute).execute();
                final Response finalResponse = response;
                String responseString;
                // try-with-resources closes the body once its text has been read, before the
                // status is checked.
                try (ResponseBody responseBody = response.body()) {
                    responseString = responseBody.string();
                }
                if (finalResponse.isSuccessful()) {
                    searchState = gson.fromJson(responseString, DMPMedsApiSearchResponse.class);
                    // The parsed response gets the sent request put back into its metadata, so the
                    // next toggle can reuse it and send it again.
                    searchState.metadata.request = request;

                    // The adapter changes run on the UI thread because the ListView reads the
                    // adapter there.
                    runOnUiThread(() -> {
                        adapter.updateAggregations();
                        adapter.notifyDataSetChanged();
                    });
                }
            } catch (Exception e) {
            }
        });
        apiThread.start();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    private class DHASearchResultsFilterAdapter extends BaseAdapter {
        DMPMedsApiSearchResponse.Aggregation[] aggregations;

        /**
         * Copies the response's aggregations and orders the sections by sortOrderForField. Any
         * field other than populations and specialties comes first (rank 0), then populations (1),
         * then specialties (2). Collections.sort is stable, so fields with equal rank keep their
         * response order.
         */
        private void updateAggregations() {
            ArrayList<DMPMedsApiSearchResponse.Aggregation> data = new ArrayList<>();
            Collections.addAll(data, searchState.metadata.aggregations);
            Collections.sort(data, (o1, o2) -> sortOrderForField(o1.field) - sortOrderForField(o2.field));

            aggregations = data.toArray(new DMPMedsApiSearchResponse.Aggregation[0]);
        }

        DHASearchResultsFilterAdapter() {
            updateAggregations();
        }

        private int sortOrderForField(String field) {
            if (field.equals("populations")) {
                return 1;
            } else if (field.equals("specialties")) {
                return 2;
            }
            return 0;
        }

        /**
         * Returns the flat list index of a section's header row. Each earlier section takes one
         * header plus one row per count. For example, with sections holding 3 and 2 counts,
         * section 1 starts at 3 + 1 = 4. Returns -1 past the last section.
         */
        private int positionForSection(int section) {
            if (section >= aggregations.length) {
                return -1;
            }
            int listPosition = 0;
            for (int i = 0; i < section; i++) {
                listPosition += aggregations[i].counts.size() + 1;
            }
            return listPosition;
        }

        /**
         * Inverse of positionForSection. It adds up the section sizes in turn and returns the
         * first section whose end lies past the position. With sizes 4 and 3, the running ends are
         * 4 and 7, so position 5 maps to section 1. Returns -1 beyond the list.
         */
        private int sectionForPosition(int position) {
            int sectionStart = 0;
            for (int i = 0; i < aggregations.length; i++) {
                sectionStart += aggregations[i].counts.size() + 1;
                if (position < sectionStart) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            // One header row per aggregation, plus one row per counted value.
            int count = 0;
            for (DMPMedsApiSearchResponse.Aggregation aggregation : aggregations) {
                count += aggregation.counts.size() + 1;
            }
            return count;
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
            // listPosition is the offset inside the section, where 0 is the header row.
            int section = sectionForPosition(position);
            int listPosition = position - positionForSection(section);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            final LinearLayout linearLayout;
            if (listPosition == 0) {
                linearLayout = (LinearLayout) inflater.inflate(R.layout.fms_table_view_section_header, parent, false);
                FMSTextView textView = linearLayout.findViewById(R.id.textView);
                textView.setAllCaps(true);
                String titleForSection = titleForSection(section);
                textView.setText(titleForSection);
            } else {
                // Skips the header so that listPosition indexes the values. Keys are sorted
                // alphabetically on every call, so a given position always maps to the same key.
                listPosition--;
                ArrayList<String> keys = new ArrayList<>(aggregations[section].counts.keySet());
                Collections.sort(keys);
                final String key = keys.get(listPosition);
                int value = aggregations[section].counts.get(key);
                String keyValueString = key + " (" + String.valueOf(value) + ")";
                linearLayout = (LinearLayout) inflater.inflate(R.layout.dha_search_results_filter_cell, parent, false);
                FMSTextView textView = linearLayout.findViewById(R.id.textView);
                textView.setText(keyValueString);
                final ImageView checkbox = linearLayout.findViewById(R.id.filterCheck);
                // A field with no selection yet reads as an empty set, so all of its values show
                // unchecked. The empty set is not stored here.
                LinkedHashSet<String> filterPerField = filters.get(aggregations[section].field);
                if (filterPerField == null) {
                    filterPerField = new LinkedHashSet<>();
                }
                final LinkedHashSet<String> finalPlaceHolder = filterPerField;
                if (!finalPlaceHolder.contains(key)) {
                    checkbox.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_unchecked));
                } else {
                    checkbox.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_checked));
                }
                linearLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        // The set is looked up again at click time, because setFilters may have
                        // replaced the map since the row was built. Storing it back with put
                        // creates the field's entry on its first selection.
                        LinkedHashSet<String> placeHolder = filters.get(aggregations[section].field);
                        if (placeHolder == null) {
                            placeHolder = new LinkedHashSet<>();
                        }
                        if (!placeHolder.contains(key)) {
                            checkbox.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_checked));
                            placeHolder.add(key);
                        } else {
                            checkbox.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_unchecked));
                            placeHolder.remove(key);
                        }
                        filters.put(aggregations[section].field, placeHolder);
                        // Every toggle fetches the results again, so the counts and sections
                        // follow the new selection.
                        updateFilters();
                    }
                });
            }

            return linearLayout;
        }

        /**
         * Any field other than populations and specialties gets the Content Type title.
         */
        private String titleForSection(int section) {
            String field = aggregations[section].field;
            String title = "Content Type";
            if (field.equals("populations")) {
                title = "Patient Populations";
            } else if (field.equals("specialties")) {
                title = "Specialties";
            }
            return title;
        }
    }
}
