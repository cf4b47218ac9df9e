/*
 * Lists history entries whose moblId is not among the application's category exclusions, filtering
 * them once into its own list at construction. getView reuses rows through a holder stored in the
 * view tag. For each entry it rebuilds an MCDocumentId from contentId and packedId, loads the
 * document, fills its search data and shows its title.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCHistoryStorage$MCHistoryItem;

import java.util.ArrayList;
import java.util.HashSet;

public final class MCHistoryAdapter extends BaseAdapter {

    /**
     * Filtered copy; the caller's list is not changed, and later edits to it are not seen here.
     */
    public final ArrayList history = new ArrayList();
    public final LayoutInflater mLayoutInflater;

    public MCHistoryAdapter(final Context context, final ArrayList history) {
        super();

        // Read once, so exclusions that change later apply only to a newly built adapter.
        final HashSet categoryExclusions = MCApplication.getInstance().getCategoryExclusions();

        // Skip items whose category is excluded.
        for(final MCHistoryStorage$MCHistoryItem item : (ArrayList<MCHistoryStorage$MCHistoryItem>) history) {
            if(!categoryExclusions.contains(item.moblId())) {
                this.history.add(item);
            }
        }

        this.mLayoutInflater = LayoutInflater.from(context);
    }

    public final int getCount() {
        return history.size();
    }

    public final Object getItem(final int position) {
        return null;
    }

    public final long getItemId(final int position) {
        return (long) position;
    }

    public final View getView(final int position, View convertView, final ViewGroup viewGroup) {
        final MCHistoryAdapter$ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with the parent but not attached to it, so layout parameters come from the
            // parent.
            convertView = mLayoutInflater.inflate(R.layout.history_list_item, viewGroup, false);
            viewHolder = new MCHistoryAdapter$ViewHolder();
            final FMSTextView type = (FMSTextView) convertView.findViewById(R.id.type);
            final FMSTextView publishDate = (FMSTextView) convertView.findViewById(R.id.pubdate);
            viewHolder.titleView = (FMSTextView) convertView.findViewById(R.id.list_item_bookmark_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MCHistoryAdapter$ViewHolder) convertView.getTag();
        }

        final MCHistoryStorage$MCHistoryItem historyItem = (MCHistoryStorage$MCHistoryItem) this.history.get(position);
        // intValue unboxes the stored packedId for the MCDocumentId constructor.
        final MCDocumentId documentId = new MCDocumentId(historyItem.contentId(), historyItem.packedId().intValue());

        // An id whose packedId is 0 is not looked up and the row's title is not set on that bind,
        // so a recycled row keeps its earlier text.
        if (documentId.packedId() != 0) {

            final MCDocument document = MCDocument.documentForDocumentId(documentId);
            document.fillSearchData();
            viewHolder.titleView.setText(document.title);
        }

        return convertView;
    }
}
