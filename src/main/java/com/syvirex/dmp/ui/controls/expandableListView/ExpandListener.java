package com.syvirex.dmp.ui.controls.expandableListView;

/**
 * listener to handle toggle on table of contents list
 */
public interface ExpandListener {

    /**
     * method to notify who uses current listener, that item was clicked
     * @param item the item whose arrow was clicked
     */
    void onExpandItemClicked(NLevelItem item);
}
