/*
 * Serves as a navigation container for search: it hides its own toolbar and pushes a search input
 * screen, passing on its own arguments.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSNavigationController;

public class DMPSearchFragment extends FMSNavigationController {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarHidden(true);

        DMPSearchInputFragment searchInputFragment = new DMPSearchInputFragment();
        searchInputFragment.setArguments(getArguments());
        push(searchInputFragment, false);
    }

}
