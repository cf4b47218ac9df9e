/*
 * Drives the search results screen: the constructor takes the search terms from the fragment
 * arguments, binds four list views to their adapters and wires the segmented control, and
 * showWithDataResult later shows the list for one segment and feeds it the search result. Segments
 * 0, 10, 11 and 12 show articles, 1 shows images, 2 shows calculators and 3 shows videos. Once a
 * result has been passed in, it is kept in resultsItem, and every later segment change re-runs
 * showWithDataResult with it. Before that, a segment change only switches which list is visible
 * and refreshes its adapter.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.MiddlewareRunner;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.fragments.MCSearchResultFragment;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class MCSearchResultsController {

    public final MCSearchResultFragment fragment;

    public final LinearLayout noResultsLayout;
    public final FMSSegmentedControl segmentedControl;
    public final FMSTextView noResultsTextView;
    public final ListView videoListView;
    public final ListView imageListView;
    public final LinearLayout searchResultLinearLayout;
    public final LinearLayout offlineSearchIndicator;
    public final ImageView offlineSearchImageView;
    public final FMSTextView offlineSearchTextView;
    public final ListView articleListView;
    public final ListView calculatorListView;
    public MCFullSearchAsyncTask searchFullAsyncTask;
    public String searchTerms;
    public final MCArticleSearchResultsAdapter articlesAdapter;
    public final MCImageSearchResultsAdapter imagesAdapter;
    public final DMXVideoSearchResultsAdapter videosAdapter;
    public final MCCalculatorSearchResultsAdapter calculatorsAdapter;
    public final MCMainActivity activity;
    /**
     * Null until showWithDataResult first runs; the segment listener checks it to decide whether
     * to rebind adapters or only switch visibility.
     */
    public MCFullSearchResultItem resultsItem;
    public boolean firstShow = true;
    public ArrayList tabs;
    
    public final MiddlewareRunner fullSearchListener = new MiddlewareRunner(this);

    /**
     * Splits on single spaces only and rejoins the tokens with one space, so "  heart   attack "
     * becomes "heart attack"; tabs and newlines stay inside tokens, and a null string makes the
     * tokenizer throw NullPointerException.
     */
    public static String trimString(String string) {
        StringTokenizer tokenizer = new StringTokenizer(string, " ");

        string ="";
        while (tokenizer.hasMoreElements()) {
          string +=(tokenizer.nextToken() + " ");
        }
        return string.trim();
    }

    public MCSearchResultsController(MCSearchResultFragment fragment, View view) {
        this.fragment = fragment;

        // The cast assumes the fragment is attached to an MCMainActivity; any other host activity
        // throws ClassCastException here.
        activity = (MCMainActivity)fragment.getActivity();

        final TextView translatedSearchTerm = view.findViewById(R.id.translated_search_term);

        // searchTerms stays null when the fragment has no arguments or no "searchTerms" key.
        this.searchTerms = null;
        if (fragment.mArguments != null && fragment.mArguments.containsKey("searchTerms")) {
            this.searchTerms = trimString(fragment.mArguments.getString("searchTerms"));
        }
        FMSNavigationController navigationController = fragment.getNavigationController();

        // Each id must exist in the inflated layout, since the final fields are used right away
        // without null checks.
        articleListView = view.findViewById(R.id.searchResultArticleListView);
        imageListView = view.findViewById(R.id.searchResultImageListView);
        videoListView = view.findViewById(R.id.searchResultVideoListView);
        calculatorListView = view.findViewById(R.id.searchResultCalculatorListView);
        noResultsLayout = view.findViewById(R.id.searchresult_no_results);
        searchResultLinearLayout = view.findViewById(R.id.searchResultLinearLayout);

        this.segmentedControl = view.findViewById(R.id.searchResultSegmentedControl);
        this.noResultsTextView = view.findViewById(R.id.no_results_for);
        this.noResultsTextView.setText("No results for \"" + searchTerms + "\".");

        // Every adapter receives this controller along with the activity; the article adapter also
        // gets the navigation controller.
        this.articlesAdapter = new MCArticleSearchResultsAdapter(activity, navigationController, this);
        this.articleListView.setAdapter(articlesAdapter);

        this.imagesAdapter = new MCImageSearchResultsAdapter(activity, this);
        this.imageListView.setAdapter(imagesAdapter);

        this.videosAdapter = new DMXVideoSearchResultsAdapter(activity, this);
        this.videoListView.setAdapter(videosAdapter);

        this.calculatorsAdapter = new MCCalculatorSearchResultsAdapter(activity, this);
        this.calculatorListView.setAdapter(calculatorsAdapter);

        // With a stored result, the whole switch is bypassed and showWithDataResult redoes
        // visibility and adapter data; otherwise only visibility changes and the adapter redraws
        // whatever data it already holds. Segment ids outside 0-3 and 10-12 leave the views
        // unchanged.
        segmentedControl.setOnValueChangedListener(segmentId -> {
            if (this.resultsItem != null) {
                showWithDataResult(segmentId, this.resultsItem);
                return;
            }
            // The drug, pediatric and neonatal ids 10, 11 and 12 share the article branch because
            // they all show the article list.
            switch (segmentId) {
                case 0:
                case 10:
                case 11:
                case 12:
                    this.articleListView.setVisibility(View.VISIBLE);
                    this.imageListView.setVisibility(View.GONE);
                    this.videoListView.setVisibility(View.GONE);
                    this.calculatorListView.setVisibility(View.GONE);
                    this.noResultsTextView.setVisibility(View.GONE);
                    this.articlesAdapter.notifyDataSetChanged();
                    break;

                case 1:
                    this.articleListView.setVisibility(View.GONE);
                    this.imageListView.setVisibility(View.VISIBLE);
                    this.videoListView.setVisibility(View.GONE);
                    this.calculatorListView.setVisibility(View.GONE);
                    this.noResultsTextView.setVisibility(View.GONE);
                    this.imagesAdapter.notifyDataSetChanged();
                    break;

                case 3:
                    this.articleListView.setVisibility(View.GONE);
                    this.imageListView.setVisibility(View.GONE);
                    this.videoListView.setVisibility(View.VISIBLE);
                    this.calculatorListView.setVisibility(View.GONE);
                    this.noResultsTextView.setVisibility(View.GONE);
                    this.videosAdapter.notifyDataSetChanged();
                    break;

                case 2:
                    this.articleListView.setVisibility(View.GONE);
                    this.imageListView.setVisibility(View.GONE);
                    this.videoListView.setVisibility(View.GONE);
                    this.calculatorListView.setVisibility(View.VISIBLE);
                    this.noResultsTextView.setVisibility(View.GONE);
                    this.calculatorsAdapter.notifyDataSetChanged();
                    break;
            }
        });
        offlineSearchIndicator = view.findViewById(R.id.offlineSearchIndicator);
        offlineSearchImageView = view.findViewById(R.id.offlineSearchImageView);
        offlineSearchTextView = view.findViewById(R.id.offlineSearchTextView);
    }

    /**
     * Stores the result first so the segment listener can reuse it for later switches, then makes
     * exactly one list visible and hides the no-results text. An unknown segment id only stores
     * the result. A null resultsItem throws in the article branch, where articleItems is read.
     */
    public final void showWithDataResult(int segmentId, MCFullSearchResultItem resultsItem)
    {
        this.resultsItem = resultsItem;

        View articleContent = this.articleListView;

        View imageContent = this.imageListView;

        View videoContent = this.videoListView;

        View calculatorContent = this.calculatorListView;

        View noResultsContent = this.noResultsTextView;

        switch (segmentId) {
            case 0:
            case 10:
            case 11:
            case 12: {
                // The drug, pediatric and neonatal segments show only articles of their type
                String articleType;
                if (segmentId == 10) {
                    articleType = "drugref_m";
                } else if (segmentId == 11) {
                    articleType = "ped_m";
                } else if (segmentId == 12) {
                    articleType = "neo_m";
                } else {
                    articleType = null;
                }

                articleContent.setVisibility(View.VISIBLE);
                imageContent.setVisibility(View.GONE);
                videoContent.setVisibility(View.GONE);
                calculatorContent.setVisibility(View.GONE);
                noResultsContent.setVisibility(View.GONE);

                // The article adapter gets both the whole response and its own article list, which
                // is the filtered subset for segments 10, 11 and 12.
                this.articlesAdapter.searchResponse = resultsItem;
                if (articleType == null) {
                    // A new list is built so later changes to the adapter's articles do not touch
                    // resultsItem.articleItems; the documents themselves are shared.
                    this.articlesAdapter.articles = new ArrayList<>(resultsItem.articleItems);
                } else {
                    this.articlesAdapter.articles = new ArrayList<>();
                    // Calling equals on articleType rather than on document.type means documents
                    // with a null type are dropped instead of throwing; for segment 11, only
                    // documents whose type is "ped_m" remain.
                    Object[] documents = resultsItem.articleItems.stream()
                            .filter(document -> articleType.equals(document.type)).toArray();
                    // Stream toArray without a generator returns Object[], so each element is
                    // checked and cast back to MCDocument before being added.
                    for (Object item : documents) {
                        if (item instanceof MCDocument) {
                            this.articlesAdapter.articles.add((MCDocument) item);
                        }
                    }
                }
                this.articlesAdapter.notifyDataSetChanged();
                break;
            }

            case 1: {
                articleContent.setVisibility(View.GONE);
                imageContent.setVisibility(View.VISIBLE);
                videoContent.setVisibility(View.GONE);
                calculatorContent.setVisibility(View.GONE);
                noResultsContent.setVisibility(View.GONE);

                // Unlike articles, the image, calculator and video adapters receive only the whole
                // response and no separate list.
                this.imagesAdapter.searchResponse = resultsItem;
                this.imagesAdapter.notifyDataSetChanged();
                break;
            }

            case 2: {
                articleContent.setVisibility(View.GONE);
                imageContent.setVisibility(View.GONE);
                videoContent.setVisibility(View.GONE);
                calculatorContent.setVisibility(View.VISIBLE);
                noResultsContent.setVisibility(View.GONE);

                this.calculatorsAdapter.searchResponse = resultsItem;
                this.calculatorsAdapter.notifyDataSetChanged();
                break;
            }

            case 3: {
                articleContent.setVisibility(View.GONE);
                imageContent.setVisibility(View.GONE);
                videoContent.setVisibility(View.VISIBLE);
                calculatorContent.setVisibility(View.GONE);
                noResultsContent.setVisibility(View.GONE);

                this.videosAdapter.searchResponse = resultsItem;
                this.videosAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
