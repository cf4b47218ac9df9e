/*
 * Shows calculator hits from the current full search response, plus one trailing loading row while
 * more calculator pages remain. getCount decides whether that row exists. getView renders the
 * loading row with a progress bar and, when the controller's previous MCFullSearchAsyncTask has
 * finished, chains a new task that fetches only calculators and stores it back on the controller.
 * Ordinary rows show the document title and get a click listener carrying analytics values. The
 * controller object is the lock around checking and replacing its task.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controls.MCCalculatorSearchResultListItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class MCCalculatorSearchResultsAdapter extends BaseAdapter {

    public final MCMainActivity activity;
    public final MCSearchResultsController searchResultsController;
    /**
     * Set from outside; while it is null getCount returns 0, so no rows are requested and getView,
     * which dereferences it, is not reached.
     */
    public MCFullSearchResultItem searchResponse;

    public MCCalculatorSearchResultsAdapter(final MCMainActivity activity,
                                            final MCSearchResultsController searchResultsController) {
        super();
        // Make sure the application singleton is available.
        MCApplication.getInstance();
        this.activity = activity;
        this.searchResultsController = searchResultsController;
    }

    @Override
    public final int getCount() {
        int result = 0;

        // Adds the loading row only when calculator state exists and more results remain, capped
        // by the reported total. With 20 loaded and totalItems 45 this gives 21 rows; with
        // totalItems 20 it gives min(21, 20) = 20 and no loading row.
        if(searchResponse != null) {
            if ((searchResponse.medsApiCalculatorState != null) &&
                    (MCFullSearchResultItem.hasMoreResultsForResponses(searchResponse.medsApiCalculatorSearchResponses)))  {
                result = Math.min(searchResponse.calcItems.size() + 1, searchResponse.medsApiCalculatorState.metadata.totalItems);
            } else {
                result = searchResponse.calcItems.size();
            }
        }

        return result;
    }

    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final View getView(final int i, View view, ViewGroup viewGroup) {
        final View result;
        MCCalculatorSearchResultListItem calcSearchResultsListItem;

        // A recycled view is reused only if it is a calculator result item; otherwise a new one is
        // inflated with its detail text and disclosure indicator hidden.
        if(view instanceof MCCalculatorSearchResultListItem) {
            calcSearchResultsListItem = (MCCalculatorSearchResultListItem) view;
        } else {
            final LayoutInflater inflater = LayoutInflater.from(activity);
            if(inflater != null) {
                calcSearchResultsListItem = (MCCalculatorSearchResultListItem) inflater.inflate(R.layout.dmp_calculator_search_result_list_item, viewGroup, false);
                calcSearchResultsListItem.progressBar = (ProgressBar) calcSearchResultsListItem.findViewById(R.id.progress);
                calcSearchResultsListItem.getDetailTextView().setVisibility(View.GONE);
                calcSearchResultsListItem.setDisclosureIndicatorVisible(false);
            } else {
                calcSearchResultsListItem = null;
            }
        }

        // When no inflater was available, the adapter returns a null view.
        if(calcSearchResultsListItem == null) {
            result = null;
        } else {
            final ArrayList<MCDocument> calcItems = searchResponse.calcItems;
            // Positions at or beyond the loaded count are load rows and hide the title; only
            // position calcItems.size() shows the spinner. With 20 loaded, position 20 shows the
            // spinner, and getCount allows at most that one extra position.
            final boolean isLoadMore = i >= calcItems.size();
            final boolean isFetchingCalcs = (i == calcItems.size());
            final int visibleProgressBarVisibility = isFetchingCalcs ? View.VISIBLE : View.GONE;
            final int visibleTextVisibility = isLoadMore ? View.GONE : View.VISIBLE;

            // Both visibilities are set on every bind because a recycled item may last have shown
            // the other kind of row.
            calcSearchResultsListItem.progressBar.setVisibility(visibleProgressBarVisibility);
            calcSearchResultsListItem.getTextView().setVisibility(visibleTextVisibility);

            if(isLoadMore) {
                if(MCFullSearchResultItem.hasMoreResultsForResponses(searchResponse.medsApiCalculatorSearchResponses)) {
                    // Checking the task status and swapping in the new task happen under the
                    // controller's lock, so code that also locks the controller sees either the
                    // old task or the new one.
                    synchronized (searchResultsController) {
                        // Fetch the next calculator page only once the previous search has finished.
                        if (searchResultsController.searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                            // The new task is built from the finished one and stored before it
                            // starts, so later binds of the loading row see an unfinished task and
                            // do not start another.
                            final MCFullSearchAsyncTask task = new MCFullSearchAsyncTask(searchResultsController.searchFullAsyncTask);
                            searchResultsController.searchFullAsyncTask = task;
                            task.onlyFetchCalculators = true;
                            // Runs on the thread-pool executor, so it need not wait behind tasks
                            // on the default serial executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                        }
                    }
                }
                result = calcSearchResultsListItem;
            } else {
                // The result_set_id entry is added only when article state and calculator state
                // are both present.
                final boolean isCalcSearch = searchResponse.medsApiArticleState != null;
                final FMSTextView textView = calcSearchResultsListItem.getTextView();
                final MCDocument document = calcItems.get(i);
                final String unmodifiedSearchTerm = searchResponse.searchTerm;
                final MCDocumentId documentId = document.documentId;
                final String title = document.title;

                textView.setText(title);

                final HashMap<String, Object> analyticsData = new HashMap<String, Object>();
                analyticsData.put("search_term", unmodifiedSearchTerm);
                analyticsData.put("position", i);
                analyticsData.put("title", title);

                if (isCalcSearch) {
                    if(searchResponse.medsApiCalculatorState != null) {
                        analyticsData.put("result_set_id", searchResponse.medsApiCalculatorState.metadata.pageToken);
                    }
                }

                // The listener captures the analytics map, document id, title and unmodified
                // search term. Setting it on each bind keeps recycled rows tied to their current
                // document.
                textView.setOnClickListener(new MCArticleSearchResultsAdapter$1(this, analyticsData, documentId, title, unmodifiedSearchTerm, 2));
                result = calcSearchResultsListItem;
            }
        }

        return result;
    }
}
