/*
 * Callbacks that let a search screen show empty or filled results and pass on destroy and resume.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;

public interface IContentChangeListener {
    void showWithEmptyResult();
    void showWithDataResult(String index, DMPFullSearchResultItem item);

    void onDestroy();

    void onResume();
}
