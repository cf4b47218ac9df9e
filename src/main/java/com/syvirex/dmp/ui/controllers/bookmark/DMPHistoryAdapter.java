package com.syvirex.dmp.ui.controllers.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage.DMPHistoryItem;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Moved from MCHistoryAdapter (com.zalnolin.moblcontent.ui.controllers), in the style of DMPBookmarkAdapter.
public class DMPHistoryAdapter extends BaseAdapter {

    private final ArrayList<DMPHistoryItem> mDataList = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;

    static class ViewHolder {
        FMSTextView typeView, pubdateView, titleView;

        ViewHolder(View rowView) {
            titleView = rowView.findViewById(R.id.list_item_bookmark_title);
            typeView = rowView.findViewById(R.id.type);
            pubdateView = rowView.findViewById(R.id.pubdate);
        }
    }

    public DMPHistoryAdapter(Context context, List<DMPHistoryItem> history) {
        // Skip items whose category is excluded.
        Set<String> categoryExclusions = DMPApplication.getInstance().getCategoryExclusions();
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.history_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DMPDocumentId documentId = getDocumentIdAt(index);
        if (documentId.getPackedId() != 0) {
            DMPArticleDocument articleDocument = new DMPArticleDocument(documentId);
            articleDocument.fillSearchData(DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId()));
            holder.titleView.setText(articleDocument.getTitle());
            if (holder.pubdateView != null) {
                holder.pubdateView.setText(articleDocument.getPubDate());
            }
            if (holder.typeView != null) {
                String typeString = articleDocument.getTopicTypeLabel();
                String pubNumber = articleDocument.getPubNumber();
                if (!TextUtils.isEmpty(pubNumber)) {
                    typeString += " No. " + pubNumber;
                }
                holder.typeView.setText(typeString);
            }
        }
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
