/*
 * Shows bookmarks in a ListView, one row per bookmark. The constructor drops any bookmark whose
 * syvirex id is in the application's category exclusion set. Each row rebuilds the document id
 * from the bookmark and loads that document's search data from its content's database. It then
 * fills the title, date and type views. The row's remove button deletes the bookmark from this
 * adapter's list and from the shared bookmark storage, then redraws the list. showDocument is
 * static and needs only a holder and an id, so it does not depend on this adapter's list.
 */
package com.syvirex.dmp.ui.controllers.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.Set;

public class DMPBookmarkAdapter extends BaseAdapter {

    /**
     * This is the adapter's own filtered copy. ListView positions index into it, so getView and
     * getDocumentIdForBookmarkAt must read the same list.
     */
    private final ArrayList<DMPBookmark> mDataList = new ArrayList<>();
    /**
     * Removals go through this shared storage instance as well as through mDataList.
     */
    DMPBookmarkStorage bookmarkStorage = DMPBookmarkStorage.getInstance();
    private final LayoutInflater mLayoutInflater;
    /**
     * Holds the four row views, looked up once per inflated row, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        FMSTextView typeView, pubdateView, titleView;
        ImageView removeView;

        ViewHolder(View rowView) {
            titleView = rowView.findViewById(R.id.list_item_bookmark_title);
            removeView = rowView.findViewById(R.id.list_item_remove_button);
            typeView = rowView.findViewById(R.id.type);
            pubdateView = rowView.findViewById(R.id.pubdate);
        }
    }



    /**
     * Bookmarks are copied, not kept by reference. getCount can be smaller than bookmarks.size()
     * when some are excluded.
     */
    public DMPBookmarkAdapter(Context context, ArrayList<DMPBookmark> bookmarks) {
        Set<String> categoryExclusions = DMPApplication.getInstance().getCategoryExclusions();
        for (DMPBookmark bookmark : bookmarks) {
            if (!categoryExclusions.contains(bookmark.getSyvirexId())) {
                mDataList.add(bookmark);
            }
        }

        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * The index must lie in 0..getCount()-1 or ArrayList throws. A new id object is built on each
     * call.
     */
    public DMPDocumentId getDocumentIdForBookmarkAt(int index) {
        DMPBookmark bookmark = mDataList.get(index);
        return new DMPDocumentId(bookmark.getContentId(), bookmark.getDocumentId());
    }

    /** Shows the document's title, publication date and type in the row (bookmarks and history). */
    static void showDocument(ViewHolder holder, DMPDocumentId documentId) {
        // A packed id of zero leaves every view in the row untouched.
        if (documentId.getPackedId() != 0) {
            DMPArticleDocument articleDocument = new DMPArticleDocument(documentId);
            articleDocument.fillSearchData(DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId()));
            holder.titleView.setText(articleDocument.getTitle());
            // The date and type views may be missing from the inflated layout, hence the null
            // checks. The title view has no such check.
            if (holder.pubdateView != null) {
                holder.pubdateView.setText(articleDocument.getPubDate());
            }
            if (holder.typeView != null) {
                String typeString = articleDocument.getTopicTypeLabel();
                String pubNumber = articleDocument.getPubNumber();
                // For example, label "Report" with pub number "12" becomes "Report No. 12". A null
                // or empty number leaves the label as it is.
                if (!TextUtils.isEmpty(pubNumber)) {
                    typeString += " No. " + pubNumber;
                }
                holder.typeView.setText(typeString);
            }
        }
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and tag a new row only when the ListView offers none to recycle. Otherwise reuse
        // the holder stored in the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.bookmark_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final DMPBookmark bookmark = mDataList.get(index);
        DMPDocumentId documentId = getDocumentIdForBookmarkAt(index);
        showDocument(holder, documentId);

        // The listener is replaced on every bind and captures this position's bookmark, so a
        // recycled row removes the bookmark it currently shows.
        holder.removeView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // ArrayList.remove(Object) matches by equals. notifyDataSetChanged makes the
                // ListView drop the row.
                mDataList.remove(bookmark);
                bookmarkStorage.deleteFromBookmarks(bookmark);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
    @Override
    public int getCount() {
        return mDataList.size();
    }

    /**
     * Returns the live list, not a copy, so changes by callers show up in the adapter.
     */
    public ArrayList<DMPBookmark> getArrayOfData() {
        return mDataList;
    }

    @Override
    public Object getItem(int index) {
        // Rows are read through getDocumentIdForBookmarkAt. This method returns null for every
        // index.
        return null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

}
