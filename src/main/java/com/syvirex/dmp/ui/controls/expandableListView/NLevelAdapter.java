package com.syvirex.dmp.ui.controls.expandableListView;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for TOC
 * @see android.widget.Adapter
 */
public class NLevelAdapter extends BaseAdapter {

    /**
     * Full list of items; positions passed to getItem, getView and toggle index filtered, which
     * holds only the rows currently visible.
     */
    List<NLevelItem> list;
    List<NLevelListItem> filtered;

    public NLevelAdapter(List<NLevelItem> list) {
        this.list = list;
        // Built once here; later open or close calls show up only after setFiltered or the async
        // filter replaces it.
        filtered = filterItems();
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public NLevelListItem getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NLevelListItem item = getItem(position);
        return item.getView();
    }

    /**
     * The filter used to filter each time when item is clicked
     * @return NLevelFilter
     */
    public NLevelFilter getFilter() {
        return new NLevelFilter();
    }

    /**
     * Exended filter. Unfold all elements needed to choose anchorName
     * @param anchorName
     */
    public void expandParentForSection(String anchorName) {
        // Only the first item with a matching anchor is used. Its ancestors are opened but the
        // item itself keeps its state. Every anchor name must be non-null.
        for (NLevelItem item : list) {
            if (item.getWrappedObject().getAnchorName().equals(anchorName)) {
                NLevelListItem tempItem = item;
                while ((tempItem = tempItem.getParent()) != null) {
                    tempItem.open();
                }
                setFiltered((ArrayList<NLevelListItem>) filterItems());
                return;
            }
        }
        // With no match the visible list is still rebuilt. This only swaps the list, so the caller
        // must call notifyDataSetChanged.
        setFiltered((ArrayList<NLevelListItem>) filterItems());
    }

    /**
     * Method closes or resets all items in TOC
     */
    public void closeAllItems() {
        // Open states change but filtered is not rebuilt, so the rows on screen stay until the
        // filter runs again.
        for (NLevelItem item: list) {
            item.setDefaultFont();
            if (item.isExpanded()) {
                item.close();
            }
        }
    }

    public void selectSection(String anchorName) {
        // Only visible rows are checked; rows hidden under collapsed parents keep their current
        // font.
        for (int i = 0; i < getCount(); i++) {
            if (((NLevelItem) getItem(i)).getWrappedObject().getAnchorName().equals(anchorName)) {
                ((NLevelItem) getItem(i)).setSelectedFont();
            }
            else {
                ((NLevelItem) getItem(i)).setDefaultFont();
            }
        }
    }

    /**
     * Structure element in TOC with children and parents
     * @return List
     */
    public List<NLevelListItem> filterItems() {
        final List<NLevelListItem> filteredItems = new ArrayList<>();
        // Example: A is expanded, its child B is collapsed, and C is under B. A and B are kept and
        // C is dropped.
        for (NLevelListItem item : list) {
            if (item.getParent() == null) { filteredItems.add(item);}
            else {
                // here we have subelement of any element item
                // it is added to filtered items list only if all of its parents are expanded
                NLevelListItem parent = item;
                // Walks up the ancestors; reaching a null parent means every ancestor was
                // expanded. The first collapsed ancestor ends the loop without adding the item.
                do {
                    parent = parent.getParent();
                    if (parent == null) {
                        filteredItems.add(item);
                        break;
                    }
                } while (parent.isExpanded());
            }
        }
        return filteredItems;
    }


    public void toggle(int position) {
        // position is in the visible list, not the full one. The filter must run afterwards for
        // the change to show.
        final NLevelListItem item = filtered.get(position);
        item.toggle();
    }
    /**
     * filtering all item according to already predefined algorithm
     */
    public class NLevelFilter {

        /**
         * Filter. In UI thread when it's possible it do in background
         */
        public void filter() {
                // Each call starts a new task, and results are applied in the order the tasks
                // finish.
                new AsyncFilter().execute();
        }

        /**
         * Extended asyncTask, that adapt algorithm of filtering to asynktask class
         */
        class AsyncFilter extends
                AsyncTask<Void, Void, ArrayList<NLevelListItem>> {
            @Override
            protected ArrayList<NLevelListItem> doInBackground(Void... params) {
                // The cast holds because filterItems always builds an ArrayList.
                return (ArrayList<NLevelListItem>) filterItems();
            }

            @Override
            protected void onPostExecute(ArrayList<NLevelListItem> result) {
                // The swap and the notify both happen on the UI thread, so the list view never
                // sees a count that disagrees with filtered.
                setFiltered(result);
                notifyDataSetChanged();
            }
        }


    }

    /**
     * Setter for filtered list
     * @param filtered list which we want to set
     */
    public void setFiltered(ArrayList<NLevelListItem> filtered) {
        this.filtered = filtered;
    }


}
