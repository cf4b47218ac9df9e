/*
 * Lists bookmarks, dropping any bookmark whose moblId is in the application's category exclusions
 * when the adapter is constructed. Rows reuse their views through a holder kept in the row's tag.
 * Each bind looks up the bookmark's document to show its title and attaches a remove listener that
 * carries this adapter and the bookmark.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser$4;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCBookmark;
import com.zalnolin.moblcontent.data.MCBookmarkStorage;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class MCBookmarkAdapter extends BaseAdapter {
     public final LayoutInflater mLayoutInflater;
     /**
      * A filtered copy built once in the constructor. Later changes to the caller's list or to the
      * exclusions do not reach it.
      */
     public final ArrayList mDataList;
     public final MCBookmarkStorage bookmarkStorage;

     public MCBookmarkAdapter(Context context, ArrayList bookmarkList) {
          bookmarkStorage = MCBookmarkStorage.getInstance();
          mDataList = new ArrayList();
          HashSet categoryExclusions = MCApplication.getInstance().getCategoryExclusions();
          Iterator it = bookmarkList.iterator();
          while (it.hasNext()) {
               MCBookmark bookmark = (MCBookmark)it.next();
               // Exclusions are matched against each bookmark's moblId.
               if (categoryExclusions.contains(bookmark.getMoblId()) == false) {
                    mDataList.add(bookmark);
               }
          }
          mLayoutInflater = LayoutInflater.from(context);
     }

     public int getCount() {
          return mDataList.size();
     }

     public Object getItem(int position) {
          return null;
     }

     /**
      * Positions also serve as item ids.
      */
     public long getItemId(int position) {
          return position;
     }

     public View getView(int position, View convertView, ViewGroup parent) {
          MCBookmarkAdapter$ViewHolder holder;
          // A null convertView gets a new row and holder. Otherwise the holder stored in its tag
          // is reused, which avoids repeating findViewById.
          if (convertView == null) {
               convertView = mLayoutInflater.inflate(R.layout.bookmark_list_item, parent, false);
               holder = new MCBookmarkAdapter$ViewHolder();
               holder.titleView = (FMSTextView)convertView.findViewById(R.id.list_item_bookmark_title);
               holder.removeView = (ImageView)convertView.findViewById(R.id.list_item_remove_button);
               convertView.setTag(holder);
          }
          else {
               holder = (MCBookmarkAdapter$ViewHolder)convertView.getTag();
          }

          // Get bookmark
          final MCBookmark bookmark = (MCBookmark)mDataList.get(position);

          // Set name
          MCBookmark bookmark2 = (MCBookmark)mDataList.get(position);
          // A packed id of zero skips the document lookup and leaves the title text unchanged.
          // Otherwise the document is loaded and fillSearchData runs before its title is read.
          MCDocumentId documentId = new MCDocumentId(bookmark2.contentId, bookmark2.mDocumentId);
          if (documentId.packedId() != 0) {
               MCDocument document = MCDocument.documentForDocumentId(documentId);
               document.fillSearchData();
               holder.titleView.setText(document.title);
          }

          // Remove button
          holder.removeView.setOnClickListener(new FMSSimpleWebBrowser$4(2, this, bookmark));
          
          return convertView;
     }
}
