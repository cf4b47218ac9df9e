/*
 * Fixed last row of the tree list. It has no parent, never expands, and shows whatever cell was
 * stored in tableViewCell, which stays null until assigned.
 */
package com.zalnolin.moblcontent.ui.controls.expandableListView;

import com.syvirex.dmp.ui.controls.expandableListView.NLevelListItem;
import com.zalnolin.fmslib.ui.FMSTableViewCell;

public final class NLevelFooterItem implements NLevelListItem {
    public FMSTableViewCell tableViewCell;

    /**
     * Closing does nothing, because the footer keeps no state.
     */
    @Override // com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem
    public final void close() {
    }

    @Override // com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem
    public final NLevelListItem getParent() {
        return null;
    }

    @Override // com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem
    public final FMSTableViewCell getView() {
        return this.tableViewCell;
    }

    // A footer neither opens nor closes.
    @Override
    public final void toggle() {
    }

    @Override
    public final void open() {
    }

    @Override
    public final boolean isExpanded() {
        return false;
    }
}
