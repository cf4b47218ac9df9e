/*
 * Picks which of three result lists (articles, images, calculators) is visible and gives the
 * chosen list's adapter the search result. The constructor wires one adapter per list, each given
 * the results controller so it can ask for more, plus a segmented control whose selected index
 * maps through tabs to a list. The first result builds the tabs, one per non-empty kind, and saves
 * the term to search history; later results, such as extra pages, only refresh the selected tab.
 * resultsItem keeps the latest result, so switching segments shows current data.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.view.View;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

/*
    Provide view control and adapters for Results, Images, Calculators
 */
public class DMPSearchResultsTopBarController {
    /**
     * Tab kinds stored in tabs; a segment index maps to one of these through tabs, not directly.
     */
    public static final int RESULTS = 0;
    public static final int IMAGES = 1;
    public static final int CALCULATORS = 2;

    private final DMPMainActivity activity;
    DMPSearchResultsController resultsController;
    FMSSegmentedControl segmentedControl;
    private final ListView articleListView;
    private final ListView imageListView;
    private final ListView calculatorListView;
    private final FMSTextView noResultsTextView;
    private DMPFullSearchResultItem resultsItem;
    /**
     * Maps segment index to tab kind, in the order RESULTS, IMAGES, CALCULATORS with empty kinds
     * left out, and is null until the first result. Example: no articles, 3 images and 2
     * calculators give [IMAGES, CALCULATORS], so segment 1 shows calculators.
     */
    private ArrayList<Integer> tabs;

    DMPArticleSearchResultsAdapter articlesAdapter;
    DMPImageSearchResultsAdapter imagesAdapter;
    DMPCalculatorSearchResultsAdapter calculatorsAdapter;

    public DMPSearchResultsTopBarController(DMPMainActivity activity, View parentView,
                                            DMPSearchFragment searchFragment,
                                            DMPSearchResultsController resultsController) {
        this.activity = activity;
        this.resultsController = resultsController;

        articleListView = (ListView) parentView.findViewById(R.id.searchresult_article_listview);
        imageListView = (ListView) parentView.findViewById(R.id.searchresult_image_listview);
        calculatorListView = (ListView) parentView.findViewById(R.id.searchresult_calculator_listview);
        noResultsTextView = (FMSTextView) parentView.findViewById(R.id.searchresult_no_results);

        segmentedControl = (FMSSegmentedControl) parentView.findViewById(R.id
                .searchresult_segmented_control);

        articlesAdapter = new DMPArticleSearchResultsAdapter(activity, searchFragment,
                resultsController);
        articleListView.setAdapter(articlesAdapter);
        imagesAdapter = new DMPImageSearchResultsAdapter(activity, searchFragment, resultsController);
        imageListView.setAdapter(imagesAdapter);
        calculatorsAdapter = new DMPCalculatorSearchResultsAdapter(activity, searchFragment,
                resultsController);
        calculatorListView.setAdapter(calculatorsAdapter);


        // Reads tabs and resultsItem as they are at tap time; segments exist only after
        // initialiseTopBarWithResult has filled tabs.
        segmentedControl.setOnValueChangedListener(segmentedControl -> {
            showWithDataResult(tabs.get(segmentedControl.getSelectedSegmentIndex()), resultsItem);
        });
    }

    public void initialiseTopBarWithResult(DMPFullSearchResultItem resultParentItem) {
        // Only the first result builds tabs; a null first result leaves tabs empty but non-null,
        // so the else branch ignores every later result.
        if (tabs == null) {
            tabs = new ArrayList<>();
            segmentedControl.removeAllSegments();
            resultsItem = resultParentItem;
            if (resultsItem != null) {
                if (resultsItem.getArticleItems().size() > 0) {
                    tabs.add(RESULTS);
                    segmentedControl.insertSegment(activity.getString(R.string.search_result_results),
                        99);
                }
                if (resultsItem.getImageItems().size() > 0) {
                    tabs.add(IMAGES);
                    segmentedControl.insertSegment(activity.getString(R.string.search_result_images),
                        99);
                }
                if (resultsItem.getCalcItems().size() > 0) {
                    tabs.add(CALCULATORS);
                    segmentedControl.insertSegment(activity.getString(R.string.search_result_calculators),
                        99);
                }

                // Hidden unless there are two or more tabs; with a single tab its list is shown
                // without a switcher.
                segmentedControl.setVisibility(View.GONE);
                if (tabs.isEmpty()) {
                    // No kind has hits, so all lists are hidden and the no-results text is shown.
                    showWithEmptyResult();
                    noResultsTextView.setVisibility(View.VISIBLE);
                } else {
                    // only save when not empty
                    DMPSearchHistory.getInstance().saveToHistory(resultParentItem.getSearchTerm());
                    noResultsTextView.setVisibility(View.GONE);
                    if (tabs.size() > 1) {
                        segmentedControl.setVisibility(View.VISIBLE);
                        segmentedControl.setSelectedSegmentIndex(0);
                    }

                    showWithDataResult(tabs.get(0), resultParentItem);
                }
            }

        } else if (!tabs.isEmpty()) {
            // Later results keep the user's current tab, and a negative index, meaning nothing is
            // selected, falls back to the first. The tab set is not rebuilt, so a kind that gains
            // hits later gets no segment.
            int selectedSegmentIndex = segmentedControl.getSelectedSegmentIndex();
            if (selectedSegmentIndex < 0) {
                // fall to default
                selectedSegmentIndex = 0;
            }
            showWithDataResult(tabs.get(selectedSegmentIndex), resultParentItem);
        }
    }

    /**
     * Hides all three lists and shows the no-results text.
     */
    public void showWithEmptyResult() {
        imageListView.setVisibility(View.GONE);
        articleListView.setVisibility(View.GONE);
        calculatorListView.setVisibility(View.GONE);
        noResultsTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Saving the result here lets the segment listener show the newest data. One list is visible
     * afterwards; a value other than the three constants changes only resultsItem.
     */
    public void showWithDataResult(int tabIndex, DMPFullSearchResultItem resultParentItem) {

        resultsItem = resultParentItem;

        switch (tabIndex) {
            case RESULTS:
                articleListView.setVisibility(View.VISIBLE);
                imageListView.setVisibility(View.GONE);
                calculatorListView.setVisibility(View.GONE);
                noResultsTextView.setVisibility(View.GONE);
                articlesAdapter.setSearchResponse(resultParentItem);
                break;
            case IMAGES:
                articleListView.setVisibility(View.GONE);
                imageListView.setVisibility(View.VISIBLE);
                calculatorListView.setVisibility(View.GONE);
                noResultsTextView.setVisibility(View.GONE);
                imagesAdapter.setSearchResponse(resultParentItem);
                break;
            case CALCULATORS:
                articleListView.setVisibility(View.GONE);
                imageListView.setVisibility(View.GONE);
                calculatorListView.setVisibility(View.VISIBLE);
                noResultsTextView.setVisibility(View.GONE);
                calculatorsAdapter.setSearchResponse(resultParentItem);
                break;
        }
    }

    public void onDestroy() {
    }
}
