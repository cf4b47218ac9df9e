/*
 * Feeds a list of document key sections from one Bundle. The "keys" string list sets the row order
 * and labels, and the same Bundle maps each key to its anchor, which is stored on that key's row
 * view. Rows reuse earlier views of the list item type and inflate fresh ones otherwise.
 */
package com.syvirex.dmp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controls.DMPDocumentKeySectionsListItem;

import java.util.ArrayList;

public class DMPDocumentKeySectionsAdapter extends BaseAdapter {
    ArrayList<String> keys;
    Bundle args;
    DMPApplication application;

    /**
     * args must be non-null. A missing "keys" list becomes empty, so getCount returns 0 and the
     * list shows no rows.
     */
    public DMPDocumentKeySectionsAdapter(Bundle args) {
        this.args = args;
        this.keys = args.getStringArrayList("keys");
        if (this.keys == null) {
            this.keys = new ArrayList<>();
        }

        this.application = DMPApplication.getInstance();
    }

    @Override
    public int getCount() {
        return this.keys.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        DMPDocumentKeySectionsListItem lDocKSItem;

        // Only views of the item type are reused. init() runs once, on newly inflated rows only;
        // attachToRoot is false because the list adds the row itself.
        if (view instanceof DMPDocumentKeySectionsListItem) {
            lDocKSItem = (DMPDocumentKeySectionsListItem) view;
        } else {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            lDocKSItem = (DMPDocumentKeySectionsListItem) li.inflate(R.layout.dmp_document_key_sections_list_item, parent, false);
            lDocKSItem.init();
        }

        String key = this.keys.get(i);
        // A key with no matching Bundle entry gives a null anchor.
        String anchor = this.args.getString(key);
        lDocKSItem.getTextView().setText(key);
        lDocKSItem.setAnchor(anchor);

        return lDocKSItem;
    }
}
