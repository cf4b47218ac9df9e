/*
 * Runs the full search for the terms passed in the fragment's arguments and sends each result to
 * the top bar, the translated-term label, the offline indicator and the fragment, in that order.
 * The constructor normalises the terms and starts the first search at once, and startFullSearch
 * restarts it with filters after cancelling any running task. The requestMore methods, called by
 * list adapters such as the image adapter, chain a new task built from the finished one to fetch
 * one more kind of result, and that task reports through the same listener. destroy cancels the
 * current task and lets the top bar release itself.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.search.DMPSearchFullAsyncTask;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.json.JSONObject;

/*
    Provide control before and after results come back from server
 */
public class DMPSearchResultsController {
    private static final String TAG = "DMPSearchResultsController";

    private final DMPMainActivity activity;
    private final DMPSearchResultFragment fragment;
    private final DMPSearchResultsTopBarController mTopbar;

    /**
     * The current task; replaced on every new search or page request, and read by
     * shouldShowOfflineSearchIndicator.
     */
    private DMPSearchFullAsyncTask searchFullAsyncTask;

    LinearLayout llOfflineIndicator;
    ImageView ivDialogInfoOfflineIndicator;

    DMPSearchFullAsyncTask.iOnFullSearchListener fullSearchListener = new DMPSearchFullAsyncTask
            .iOnFullSearchListener() {
        @Override
        public void onSearchStart() {

        }

        @Override
        public void onSearchFinished(DMPFullSearchResultItem resultParent) {
            // The lists' adapters get the new result before the fragment's searchFinished runs.
            mTopbar.initialiseTopBarWithResult(resultParent);

            String translatedSearchTerm = resultParent.getTranslatedSearchTerm();
            // The label is only made visible here, showing the term through the format string; a
            // null or empty term leaves it as it was.
            if (translatedSearchTerm != null && !translatedSearchTerm.isEmpty()) {
                translatedSearchTermTextView.setVisibility(View.VISIBLE);
                String text = String.format
                        (activity.getString(R.string.search_translated_term_format),
                        translatedSearchTerm);
                translatedSearchTermTextView.setText(text);
            }
            if (DMPSearchResultsController.this.shouldShowOfflineSearchIndicator()) {
                showOfflineSearchIndicator();
            }
            fragment.searchFinished(resultParent);
        }
    };

    private String searchTerms;

    TextView translatedSearchTermTextView;

    public DMPSearchResultsController(DMPSearchResultFragment fragment, View view) {
        this.fragment = fragment;
        activity = (DMPMainActivity) fragment.getActivity();
        translatedSearchTermTextView = (TextView) view.findViewById(R.id.translated_search_term);
        searchTerms = null;
        // Without a searchTerms argument, searchTerms stays null and no search starts until
        // startFullSearch is called.
        if (fragment.getArguments() != null && fragment.getArguments().containsKey("searchTerms")) {
            // Collapses runs of spaces, e.g. "  heart   rate " becomes "heart rate".
            searchTerms = trimString(fragment.getArguments().getString("searchTerms"));
        }
        mTopbar = new DMPSearchResultsTopBarController(activity, view, (DMPSearchFragment)
                fragment.getNavigationController(), this);

        llOfflineIndicator = (LinearLayout) view.findViewById(R.id.offline_search_indicator);
        ivDialogInfoOfflineIndicator = (ImageView) view.findViewById(R.id.iv_info_offline_search);

        // Runs after mTopbar and the views are assigned, since onSearchFinished uses them.
        if (searchTerms != null) {
            this.startFullSearch(null);
        }
    }

    /**
     * Any running task is cancelled before a new one takes its place in searchFullAsyncTask.
     */
    public void startFullSearch(LinkedHashMap<String, LinkedHashSet<String>> selectedFilters) {
        if (null != searchFullAsyncTask) {
            searchFullAsyncTask.cancel(true);
        }
        searchFullAsyncTask = new DMPSearchFullAsyncTask(searchTerms, selectedFilters,
            fullSearchListener);
        searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            new JSONObject[]{});
    }

    /**
     * Expects a task from startFullSearch. Only a finished task is followed by another, built from
     * it by the copying constructor and limited to articles; a call while it runs is dropped, and
     * a loader row asks again when it is bound. synchronized keeps two callers from both seeing
     * FINISHED and starting two tasks.
     */
    public synchronized void requestMoreArticleResults() {
        if (searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            searchFullAsyncTask = new DMPSearchFullAsyncTask(searchFullAsyncTask);
            searchFullAsyncTask.onlyFetchArticles();
            searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject
                [] {});
        }
    }

    /**
     * Same as the article request, but limited to images; this is what the image adapter's loader
     * row calls.
     */
    public synchronized void requestMoreImageResults() {
        if (searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            searchFullAsyncTask = new DMPSearchFullAsyncTask(searchFullAsyncTask);
            searchFullAsyncTask.onlyFetchImages();
            searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject
                [] {});
        }
    }

    /**
     * Same chaining, limited to calculator results.
     */
    public synchronized void requestMoreCalculatorResults() {
        if (searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            searchFullAsyncTask = new DMPSearchFullAsyncTask(searchFullAsyncTask);
            searchFullAsyncTask.onlyFetchCalculators();
            searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject
                [] {});
        }
    }

    /**
     * Shows the indicator and makes its info icon open an alert explaining offline search, closed
     * by one cancel-style action.
     */
    private void showOfflineSearchIndicator() {
        llOfflineIndicator.setVisibility(View.VISIBLE);
        ivDialogInfoOfflineIndicator.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                FMSAlertController controllerSelCntRst = new FMSAlertController(activity,
                        R.string.offline_search_title, R.string.offline_search_description,
                        FMSAlertController.FMSAlertControllerStyle
                                .FMSAlertControllerStyleAlert);
                controllerSelCntRst
                        .addAction(new FMSAlertAction(R.string.got_it, FMSAlertAction
                                .FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                controllerSelCntRst.show();
            }
        });
    }

    /**
     * Answers for the latest task, so after a page request it reflects that fetch.
     */
    public boolean shouldShowOfflineSearchIndicator() {
        return this.searchFullAsyncTask.shouldShowOfflineSearchIndicator();
    }

    /**
     * Splits on spaces only, so tabs and newlines stay inside tokens; all-space input gives an
     * empty string.
     */
    public String trimString(String str) {
        String outStr = "";
        StringTokenizer st = new StringTokenizer(
            str, " ");

        while (st.hasMoreElements()) {
            outStr += st.nextToken() + " ";
        }
        return outStr.trim();
    }

    /**
     * Cancels a search that is still running and then calls the top bar's onDestroy.
     */
    public void destroy() {
        if (null != searchFullAsyncTask) {
            searchFullAsyncTask.cancel(true);
            FMSLog.v("DMPSearchResultsController: cancel previous asynctask");
        }
        if (mTopbar != null) {
            mTopbar.onDestroy();
        }
    }

    public DMPSearchResultFragment getFragment() {
        return fragment;
    }
}
