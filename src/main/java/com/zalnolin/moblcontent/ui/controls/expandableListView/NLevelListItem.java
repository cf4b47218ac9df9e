/*
 * Row contract for the tree adapter: a cell, a parent link, and close.
 */
package com.zalnolin.moblcontent.ui.controls.expandableListView;

import com.zalnolin.fmslib.ui.FMSTableViewCell;

public interface NLevelListItem {
    void close();

    NLevelListItem getParent();

    FMSTableViewCell getView();
}
