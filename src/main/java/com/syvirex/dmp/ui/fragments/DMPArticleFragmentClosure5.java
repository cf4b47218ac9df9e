/*
 * Debounced click handler that pops the article fragment's navigation controller back to its root
 * fragment, with animation. It does nothing when the fragment has no navigation controller.
 */
package com.syvirex.dmp.ui.fragments;

import android.view.View;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

class DMPArticleFragmentClosure5 extends FMSDebouncingOnClickListener {
    final DMPArticleFragment fragment;
    DMPArticleFragmentClosure5(DMPArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void doClick(View v) {
        FMSNavigationController navigationController = fragment.getNavigationController();
        if (navigationController != null) {
            navigationController.popToRootFragment(true);
        }
    }
}
