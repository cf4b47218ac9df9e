/*
 * Fills a list with one row per section key, each row showing the key as its text and holding the
 * anchor string that args maps to that key. The caller must set both keys and args before the list
 * is drawn, because getCount and getView read them directly with no null checks.
 */
package com.zalnolin.moblcontent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.ui.controls.MCDocumentKeySectionsListItem;

import java.util.ArrayList;

public final class MCDocumentKeySectionsAdapter extends BaseAdapter {

    /**
     * Maps each section key to its anchor string; a key missing from the bundle gives a null
     * anchor.
     */
    public Bundle args;
    public ArrayList keys;

    @Override
    public final int getCount() {
        return this.keys.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MCDocumentKeySectionsListItem listItem;
        if (convertView instanceof MCDocumentKeySectionsListItem) {
            listItem = (MCDocumentKeySectionsListItem) convertView;
        } else {
            listItem = (MCDocumentKeySectionsListItem) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dmp_document_key_sections_list_item, parent, false);
            // The text view is wired only when a row is newly inflated; a recycled row keeps the
            // one set at its first inflation.
            listItem.textView = (FMSTextView) listItem.findViewById(R.id.textView);
        }

        String key = (String) this.keys.get(position);
        String anchor = this.args.getString(key);
        listItem.getTextView().setText(key);
        listItem.setAnchor(anchor);
        return listItem;
    }
}
