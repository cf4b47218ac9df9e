/*
 * Holds the state of one combined search over articles, calculators and images: the raw response
 * pages for each type, the documents taken from them, an ordered section map and the original and
 * translated search terms. The three hasMore methods share one counting routine that compares the
 * items received so far with the total the server reported. The per-type document lists can be
 * replaced through setters, but allItems is final and has no setter, so callers fill the list that
 * getAllItems returns.
 */
package com.syvirex.dmp.data.fragments.search;

import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DMPFullSearchResultItem {

    public DMPMedsApiSearchResponse medsApiArticleState;
    public DMPMedsApiSearchResponse medsApiCalculatorState;
    public DMPMedsApiSearchResponse medsApiImageState;
    public ArrayList<DMPMedsApiSearchResponse> medsApiArticleSearchResponses;
    public ArrayList<DMPMedsApiSearchResponse> medsApiImageSearchResponses;
    public ArrayList<DMPMedsApiSearchResponse> medsApiCalculatorSearchResponses;
    /**
     * LinkedHashMap keeps the sections in insertion order, so iteration follows the order in which
     * entries were put.
     */
    public LinkedHashMap<Integer, String> searchTableSections;
    private ArrayList<DMPDocument> articleItems = new ArrayList<>();
    private ArrayList<DMPDocument> imageItems = new ArrayList<>();
    private ArrayList<DMPDocument> calcItems = new ArrayList<>();
    private final ArrayList<DMPDocument> allItems = new ArrayList<>();
    private String searchTerm;
    private String translatedSearchTerm;

    /**
     * Several response packets may come back for a single type
     * (ARTICLE/CALCULATOR/IMAGE). Their item counts are added up and
     * compared against the total number of search results.
     *
     * @return  true if there are more article results to fetch
     */
    public boolean hasMoreArticleResults() {
        return hasMoreResultsForResponses(medsApiArticleSearchResponses);
    }

    public boolean hasMoreImageResults() {
        return hasMoreResultsForResponses(medsApiImageSearchResponses);
    }

    public boolean hasMoreCalculatorResults() {
        return hasMoreResultsForResponses(medsApiCalculatorSearchResponses);
    }

    /**
     * The total is taken from the first non-null response whose metadata.totalItems is nonzero,
     * and item counts are summed over every non-null response. For example, pages of 20 and 20
     * items with a total of 45 give 40 < 45, which is true; a third page of 5 brings the sum to 45
     * and the result becomes false. A null list, an empty list or one with only null entries gives
     * false.
     */
    private boolean hasMoreResultsForResponses(ArrayList<DMPMedsApiSearchResponse> responses) {
        boolean result = false;

        if (responses != null) {
            int totalResultsAvailable = 0;
            int totalResultsCount = 0;
            for (int i = 0; i < responses.size(); i++) {
                DMPMedsApiSearchResponse response = responses.get(i);
                if (response != null) {
                    if (totalResultsAvailable == 0) {
                        totalResultsAvailable = response.metadata.totalItems;
                    }
                    totalResultsCount += response.items.length;
                }
            }

            if (totalResultsCount < totalResultsAvailable) {
                result = true;
            }
        }

        return result;
    }

    public ArrayList<DMPDocument> getAllItems() {
        return allItems;
    }

    public ArrayList<DMPDocument> getArticleItems() {
        return articleItems;
    }

    public ArrayList<DMPDocument> getCalcItems() {
        return calcItems;
    }

    public ArrayList<DMPDocument> getImageItems() { return imageItems; }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getTranslatedSearchTerm() {
        return translatedSearchTerm;
    }

    public void setArticleItems(ArrayList<DMPDocument> articleItems) {
        this.articleItems = articleItems;
    }

    public void setCalcItems(ArrayList<DMPDocument> calcItems) {
        this.calcItems = calcItems;
    }

    public void setImageItems(ArrayList<DMPDocument> imageItems) {
        this.imageItems = imageItems;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setTranslatedSearchTerm(String translatedSearchTerm) {
        this.translatedSearchTerm = translatedSearchTerm;
    }
}
