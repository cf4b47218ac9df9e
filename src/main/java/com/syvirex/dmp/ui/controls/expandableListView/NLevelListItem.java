package com.syvirex.dmp.ui.controls.expandableListView;

import android.view.View;

/**
 * An item of the nested list shown by NLevelAdapter.
 */
public interface NLevelListItem {

    public View getView();

    public void toggle();

    public void open();

    public void close();

    /**
     * Null for top-level items; the adapter's filter relies on that.
     */
    public NLevelListItem getParent();

    public boolean isExpanded();


}
