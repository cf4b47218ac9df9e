/*
 * Contract for building a row view from an NLevelItem.
 */
package com.syvirex.dmp.ui.controls.expandableListView;

import android.view.View;

public interface NLevelView {
    public View getView(NLevelItem object);
}
