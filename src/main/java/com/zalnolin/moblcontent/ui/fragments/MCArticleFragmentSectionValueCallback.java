/*
 * Takes the page's visible section id, stores it as the fragment's currentSection, and syncs the
 * index screen's list with it. The list is reset (default colour, expanded items closed), the
 * ancestors of the matching section are expanded, the visible rows are re-filtered and recoloured
 * with the match tinted, and a MaterialButtonLambda2 is posted with the matching row's position.
 * Nothing is done to the list when it is null or its adapter is not an NLevelAdapter.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelAdapter;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelItem;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem;
import com.google.android.material.button.MaterialButtonLambda2;

import java.util.Iterator;

public final class MCArticleFragmentSectionValueCallback implements ValueCallback {
    public final MCArticleFragment fragment;
    public final MCDocumentIndexFragment indexFragment;

    public MCArticleFragmentSectionValueCallback(MCArticleFragment fragment, MCDocumentIndexFragment indexFragment) {
        this.fragment = fragment;
        this.indexFragment = indexFragment;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        String sectionId = (String) value;
        MCArticleFragment fragment = this.fragment;
        // The script result arrives wrapped in quotes
        if (sectionId != null && !sectionId.isEmpty()) {
            // Drops the first and last characters, so "\"sec-3\"" becomes sec-3; currentSection
            // gets this value, or null when the result was null.
            sectionId = sectionId.substring(1, sectionId.length() - 1);
        }
        fragment.currentSection = sectionId;
        if (sectionId == null) {
            sectionId = "";
        }
        MCDocumentIndexFragment indexFragment = this.indexFragment;
        // Trimmed only for matching; currentSection keeps the untrimmed value.
        String trim = sectionId.trim();
        ListView listView = indexFragment.listView;
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof NLevelAdapter) {
                NLevelAdapter nLevelAdapter = (NLevelAdapter) adapter;
                Iterator it = nLevelAdapter.list.iterator();
                while (it.hasNext()) {
                    NLevelItem nLevelItem = (NLevelItem) it.next();
                    // Each item's getView() is called before its textView is used, here and in the
                    // recolour loop below.
                    nLevelItem.getView();
                    nLevelItem.textView.setTextColor(nLevelItem.context.getColor(R.color.fmsTextColor));
                    if (nLevelItem.isExpanded) {
                        nLevelItem.close();
                    }
                }
                // Expand the ancestors of the visible section
                Iterator sectionIterator = nLevelAdapter.list.iterator();
                while (sectionIterator.hasNext()) {
                    NLevelItem sectionItem = (NLevelItem) sectionIterator.next();
                    // Only the first item whose anchor name matches is used; its parent chain is
                    // marked expanded up to the root with arrows updated, while the item itself is
                    // not expanded.
                    if (sectionItem.wrappedObject.getAnchorName().equals(trim)) {
                        NLevelItem parentItem = sectionItem.parent;
                        while (parentItem != null) {
                            parentItem.isExpanded = true;
                            parentItem.setArrowDirection();
                            parentItem = parentItem.parent;
                        }
                        break;
                    }
                }
                // filterItems() is run again after the expansion changes, so filtered holds the
                // rows now visible and only those are recoloured.
                nLevelAdapter.filtered = nLevelAdapter.filterItems();
                for (int index = 0; index < nLevelAdapter.filtered.size(); index++) {
                    NLevelListItem item = nLevelAdapter.getItem(index);
                    if (item instanceof NLevelItem) {
                        NLevelItem levelItem = (NLevelItem) item;
                        boolean equals = levelItem.wrappedObject.getAnchorName().equals(trim);
                        Context context = levelItem.context;
                        if (equals) {
                            levelItem.getView();
                            levelItem.textView.setTextColor(context.getColor(R.color.fmsTintColor));
                        } else {
                            levelItem.getView();
                            levelItem.textView.setTextColor(context.getColor(R.color.fmsTextColor));
                        }
                    }
                }
                // Setting the adapter again makes the list rebuild its rows with the new expansion
                // and colours.
                indexFragment.listView.setAdapter(nLevelAdapter);
            }
        }
        ListView sectionListView = indexFragment.listView;
        if (sectionListView != null) {
            ListAdapter sectionAdapter = sectionListView.getAdapter();
            if (sectionAdapter instanceof NLevelAdapter) {
                NLevelAdapter sectionLevelAdapter = (NLevelAdapter) sectionAdapter;
                // Positions are counted over getCount() after the re-filter; the first matching
                // row's position goes to MaterialButtonLambda2 with id 2, posted to the list
                // view's queue rather than run inline, and no match means nothing is posted.
                for (int position = 0; position < sectionLevelAdapter.getCount(); position++) {
                    NLevelListItem item = sectionLevelAdapter.getItem(position);
                    if (item instanceof NLevelItem && ((NLevelItem) item).wrappedObject.getAnchorName().equals(trim)) {
                        indexFragment.listView.post(new MaterialButtonLambda2(indexFragment, position, 2));
                        return;
                    }
                }
            }
        }
    }
}
