/*
 * Feeds a list view from a flattened tree. list holds every row with its parent link, and filtered
 * holds only the rows whose ancestors are all expanded. One footer row always follows those rows.
 * filtered must be set, for example by the async filter, before the list asks for a count.
 */
package com.zalnolin.moblcontent.ui.controls.expandableListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public final class NLevelAdapter extends BaseAdapter {
    public ArrayList<NLevelListItem> filtered;
    public NLevelFooterItem footerItem;
    public ArrayList<NLevelListItem> list;

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        return 0L;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public final int getCount() {
        // One extra slot is kept for the footer: 3 filtered rows give a count of 4, and position 3
        // maps to footerItem.
        return this.filtered.size() + 1;
    }

    @Override // android.widget.Adapter
    public final NLevelListItem getItem(int i) {
        if (i == this.filtered.size()) {
            return this.footerItem;
        }
        return this.filtered.get(i);
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // The view passed in is not reused; each item caches its own cell.
        return getItem(i).getView();
    }

    // Keeps items whose ancestors are all expanded
    public final ArrayList<NLevelListItem> filterItems() {
        ArrayList<NLevelListItem> arrayList = new ArrayList<>();
        Iterator<NLevelListItem> it = this.list.iterator();
        while (it.hasNext()) {
            NLevelListItem next = it.next();
            if (next.getParent() == null) {
                arrayList.add(next);
            } else {
                NLevelListItem nLevelListItem = next;
                while (true) {
                    // Climbs the parent chain, casting each parent to NLevelItem to read
                    // isExpanded. Take C under B under A, with A expanded and B collapsed: the
                    // climb stops at B and C is dropped. Reaching a null parent means every
                    // ancestor was open, so the row is kept.
                    nLevelListItem = nLevelListItem.getParent();
                    if (nLevelListItem == null) {
                        arrayList.add(next);
                        break;
                    } else if (!((NLevelItem) nLevelListItem).isExpanded) {
                        break;
                    }
                }
            }
        }
        return arrayList;
    }
}
