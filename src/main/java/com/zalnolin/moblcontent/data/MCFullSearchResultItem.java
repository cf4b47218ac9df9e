/*
 * Holds the results of one search split by kind (articles, images, calculators and videos) plus a
 * combined list, keeping the latest response and the accumulated page responses for each kind. The
 * static helper works out from those page responses whether a kind has more results to fetch.
 */
package com.zalnolin.moblcontent.data;

import com.zalnolin.dmx.DMPMedsApiSearchResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class MCFullSearchResultItem {
   public ArrayList articleItems = new ArrayList();
   public final ArrayList imageItems = new ArrayList();
   public final ArrayList calcItems = new ArrayList();
   public final ArrayList videoItems = new ArrayList();
   public final ArrayList allItems = new ArrayList();
   public DMPMedsApiSearchResponse medsApiArticleState;
   public DMPMedsApiSearchResponse medsApiImageState;
   public DMPMedsApiSearchResponse medsApiCalculatorState;
   public DMPMedsApiSearchResponse medsApiVideoState;
   public LinkedHashMap searchTableSections;
   public String searchTerm;
   public ArrayList medsApiArticleSearchResponses;
   public ArrayList medsApiImageSearchResponses;
   public ArrayList medsApiCalculatorSearchResponses;
   public ArrayList medsApiVideoSearchResponses;

    /**
     * Returns true only when the items counted across all non-null responses fall short of the
     * first nonzero total found. For example, pages of 20 and 20 items against a total of 55 give
     * 40 < 55, so true. A null list, an empty list or all-null entries give false.
     */
    public static boolean hasMoreResultsForResponses(ArrayList responses) {
        boolean result = false;
        if (responses != null) {
            int totalItems = 0;
            int loadedItems = 0;
            for (int i = 0; i < responses.size(); i++) {
                DMPMedsApiSearchResponse metadata = (DMPMedsApiSearchResponse) responses.get(i);
                if (metadata != null) {
                    if (totalItems == 0) {
                        totalItems = metadata.metadata.totalItems;
                    }
                    loadedItems += metadata.items.length;
                }
            }
            if (loadedItems < totalItems) {
                result = true;
            }
        }
        return result;
    }
}
