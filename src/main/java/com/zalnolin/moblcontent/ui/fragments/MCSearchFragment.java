/*
 * Navigation container that hides its own toolbar and, once its view exists, pushes a search-input
 * fragment as its root, handing on this container's mArguments unchanged.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnolin.fmslib.ui.FMSNavigationController;

public class MCSearchFragment extends FMSNavigationController {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setToolbarHidden(true);
        MCSearchInputFragment rootFragment = new MCSearchInputFragment();
        rootFragment.setArguments(this.mArguments);
        this.push(rootFragment, false);
    }
}
