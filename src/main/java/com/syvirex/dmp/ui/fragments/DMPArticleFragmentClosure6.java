/*
 * Debounced click handler that forwards the tap to the held article fragment's sectionsClicked,
 * passing true.
 */
package com.syvirex.dmp.ui.fragments;

import android.view.View;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

class DMPArticleFragmentClosure6 extends FMSDebouncingOnClickListener {
    final DMPArticleFragment fragment;
    DMPArticleFragmentClosure6(DMPArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void doClick(View v) {
        fragment.sectionsClicked(true);
    }
}
