/*
 * Implementers get separate finish callbacks for ordinary and suggested results, each with a
 * DMPSearchResultItem, plus start and cancel notices.
 */
package com.syvirex.dmp.ui.controllers.search;

import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;

/**
 * Receives the progress of a completions search.
 */
public interface iOnSearchListener {
    void onSearchStart();

    void onSearchCancelled();

    void onSearchFinished(DMPSearchResultItem result);

    void onSearchSuggestedFinished(DMPSearchResultItem result);
}
