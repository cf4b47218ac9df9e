/*
 * Backs a ListView of history entries. The constructor copies the given list once, filtering it
 * against the application's category exclusions. Each row is drawn with DMPBookmarkAdapter's
 * ViewHolder and showDocument, from a DMPDocumentId rebuilt out of the item's content id and
 * packed id. Positions index the filtered copy, so a row's position and its item id are the same
 * number.
 */
package com.syvirex.dmp.ui.controllers.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage.DMPHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Moved from MCHistoryAdapter (com.zalnolin.moblcontent.ui.controllers), showing its rows as DMPBookmarkAdapter does.
public class DMPHistoryAdapter extends BaseAdapter {

    private final ArrayList<DMPHistoryItem> mDataList = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;

    public DMPHistoryAdapter(Context context, List<DMPHistoryItem> history) {
        // Skip items whose category is excluded.
        Set<String> categoryExclusions = DMPApplication.getInstance().getCategoryExclusions();
        // Runs only once, so later changes to the exclusion set or to the passed list do not reach
        // the adapter.
        for (DMPHistoryItem item : history) {
            if (!categoryExclusions.contains(item.getSyvirexId())) {
                mDataList.add(item);
            }
        }

        mLayoutInflater = LayoutInflater.from(context);
    }

    public DMPDocumentId getDocumentIdAt(int index) {
        DMPHistoryItem item = mDataList.get(index);
        return new DMPDocumentId(item.getContentId(), item.getDocumentId());
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        DMPBookmarkAdapter.ViewHolder holder;
        // Inflates only when the list offers no recycled row; a recycled row already carries its
        // holder as its tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.history_list_item, parent, false);
            holder = new DMPBookmarkAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DMPBookmarkAdapter.ViewHolder) convertView.getTag();
        }

        DMPBookmarkAdapter.showDocument(holder, getDocumentIdAt(index));
        return convertView;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }
}
