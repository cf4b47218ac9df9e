/*
 * Shows search results inside an inflated view by switching between an article list, an image list
 * and a "no results" label. The constructor binds the views, stores the search term and attaches
 * an article adapter to the article list. A caller then reports outcomes through
 * showWithEmptyResult or showWithDataResult, where the index string selects the tab. The image
 * controller is only built the first time the image tab is shown. The offline indicator and its
 * info dialog are wired separately through showOfflineIndicator.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

public class ContentController implements IContentChangeListener{
    private final DMPMainActivity activity;
    ListView mArticleListView;
    ListView mImageListView;

    LinearLayout llOfflineIndicator;
    ImageView ivDialogInfoOfflineIndicator;
    FMSTextView noResultsTextView;

    private int mSwitcherTopFilters = 0;
    private ResultsImageController mImagesController;
    private DMPFullSearchResultItem resultsItem;

    private String searchTerm;

    DMPSearchResultsController searchResultController;
    DMPArticleSearchResultsAdapter adapter;

    /**
     * Always throws, so an instance can only be built through the public constructor with its
     * views.
     */
    private ContentController() {
        activity = null;
        throw new RuntimeException("ContentController() called unexpectedly");
    }

    /**
     * A null or empty term is stored as given; otherwise it is kept with the "ThisIsSearchTerm:"
     * prefix, so "heart" becomes "ThisIsSearchTerm:heart".
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        if (searchTerm != null && !searchTerm.isEmpty()) {
            this.searchTerm = "ThisIsSearchTerm:" + searchTerm;
        }
    }

    /**
     * The view passed in must already contain the list, indicator and label views looked up below.
     * The controller's fragment must have a navigation controller that is a DMPSearchFragment, or
     * the cast in the adapter setup fails.
     */
    public ContentController(
            DMPMainActivity activity,
            DMPSearchResultsController searchResultController,
            View mInflateView,
            String searchValue) {
        this.activity = activity;
        mArticleListView = mInflateView.findViewById(R.id.searchresult_article_listview);
        mImageListView = mInflateView.findViewById(R.id.searchresult_listview);;
        llOfflineIndicator =  mInflateView.findViewById(R.id.offline_search_indicator);
        ivDialogInfoOfflineIndicator = mInflateView.findViewById(R.id.iv_info_offline_search);
        noResultsTextView = mInflateView.findViewById(R.id.searchresult_no_results);
        initWebView(searchValue);

        this.searchResultController = searchResultController;
        // The adapter is attached here, so article results passed later through showWithDataResult
        // only need setSearchResponse, not a new adapter.
        adapter = new DMPArticleSearchResultsAdapter(activity, (DMPSearchFragment) searchResultController.getFragment().getNavigationController(), this.searchResultController);
        mArticleListView.setAdapter(adapter);
    }

    private void initWebView(String searchValue) {
        setSearchTerm(searchValue);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {

    }

    /**
     * Hides both result lists so that only the "no results" label remains visible.
     */
    @Override
    public void showWithEmptyResult() {
        mImageListView.setVisibility(View.GONE);
        mArticleListView.setVisibility(View.GONE);
        noResultsTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric index. Values other than 0
     * and 1 only update the stored index and data, and leave every view's visibility as it was.
     */
    @Override
    public void showWithDataResult(String index, DMPFullSearchResultItem data) {
        mSwitcherTopFilters = Integer.parseInt(index);
        resultsItem = data;

        switch (mSwitcherTopFilters) {
            // Index 0 shows the article tab and gives the data to the adapter built in the
            // constructor.
            case 0:
                mImageListView.setVisibility(View.GONE);
                mArticleListView.setVisibility(View.VISIBLE);
                noResultsTextView.setVisibility(View.GONE);

                adapter.setSearchResponse(data);
                break;
            case 1:
                // Built lazily, so the image list gets an adapter only once the image tab is first
                // opened. Later calls reuse the same controller.
                if (mImagesController == null) {
                    mImagesController = new ResultsImageController(activity, mImageListView);
                }
                mImageListView.setVisibility(View.VISIBLE);
                mArticleListView.setVisibility(View.GONE);
                noResultsTextView.setVisibility(View.GONE);

                mImagesController.loadData(resultsItem);
                break;
        }
    }

    /**
     * The click listener is set each time this is called. Debouncing limits repeated taps on the
     * info icon.
     */
    public void showOfflineIndicator(){
        llOfflineIndicator.setVisibility(View.VISIBLE);
        ivDialogInfoOfflineIndicator.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                showDialogInfoOfflineIndicator();
            }
        });
    }

    /**
     * Builds an alert with the offline-search title and description and a single cancel-style "got
     * it" action. The action has no handler, so tapping it only closes the alert.
     */
    private void showDialogInfoOfflineIndicator() {
        FMSAlertController alertController = new FMSAlertController(activity, R.string.offline_search_title, R.string.offline_search_description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alertController.addAction(new FMSAlertAction(R.string.got_it, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,null));
        alertController.show();
    }
}
