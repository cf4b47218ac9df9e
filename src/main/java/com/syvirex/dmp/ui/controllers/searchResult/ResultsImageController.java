/*
 * Gives a ListView an image-result adapter built from a search result's image items, or clears the
 * list when there are none.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.content.Context;
import android.widget.ListView;

import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;

public class ResultsImageController {
    private Context mContext;
    private ListView mListView;

    public ResultsImageController(Context context, ListView listView){

        mContext = context;
        mListView = listView;
    }

    /**
     * A null item or an empty image list sets a null adapter, so the list shows no rows at all.
     */
    public void loadData(DMPFullSearchResultItem item){
        if (item != null && item.getImageItems().size() > 0) {
            ResultsImageAdapter adapter = new ResultsImageAdapter(mContext, item.getImageItems());
            mListView.setAdapter(adapter);
        }
        else{
            mListView.setAdapter(null);
        }
    }
}
